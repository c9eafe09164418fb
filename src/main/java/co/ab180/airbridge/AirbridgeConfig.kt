/*
 * Holds the settings the SDK runs with for one app. Every field is a var with a default, so
 * callers change only the fields they need after construction.
 */
package co.ab180.airbridge

import android.util.Log

/**
 * Settings of the SDK for the app of [name] and [token]; every setting has a default.
 */
class AirbridgeConfig(val name: String, val token: String) {
    /** An android.util.Log level: entries below it are not printed. */
    var logLevel: Int = Log.INFO
    var isAutoStartTrackingEnabled: Boolean = true
    var customDomains: List<String> = emptyList()
    var isErrorLogCollectionEnabled: Boolean = true
    var platform: String = "android"
    /**
     * When true, DeviceSnapshotFactory adds the last known location to each device snapshot,
     * provided a location permission is granted.
     */
    var isLocationCollectionEnabled: Boolean = false
    /**
     * AttributionProvider calls this once, after the first successful fetch. The call runs while
     * that provider holds its lock, on the coroutine that did the fetch.
     */
    var onAttributionResultReceiveListener: OnAttributionResultReceiveListener? = null

    fun interface OnAttributionResultReceiveListener {
        fun onAttributionResultReceived(result: Map<String, String>)
    }
}
