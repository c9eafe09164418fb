/*
 * Requests a flush of kept events each time a default network becomes available.
 */
package co.ab180.airbridge.internal

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network

/**
 * Asks for a flush whenever the network comes back, so events kept while offline are sent.
 */
class EventSender(context: Context, private val callback: Callback) : ConnectivityManager.NetworkCallback() {
    interface Callback {
        fun flushNow()
    }

    /**
     * Registering in init means that constructing the object starts listening straight away.
     */
    init {
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).registerDefaultNetworkCallback(this)
    }

    /**
     * Runs on ConnectivityManager's callback thread, not on the main thread.
     */
    override fun onAvailable(network: Network) {
        callback.flushNow()
    }
}
