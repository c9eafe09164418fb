/*
 * An advertising id together with its limit-ad-tracking flag.
 */
package co.ab180.airbridge.internal.scrapper

internal data class AdvertisingIdResult(val advertisingId: String, val isLimitAdTrackingEnabled: Boolean)
