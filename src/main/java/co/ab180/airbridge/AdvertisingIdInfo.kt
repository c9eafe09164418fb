/*
 * An advertising id together with the device's limit-ad-tracking setting.
 */
package co.ab180.airbridge

data class AdvertisingIdInfo(val id: String, val isLimitAdTrackingEnabled: Boolean)
