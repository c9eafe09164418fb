/*
 * Sends the SDK's HTTP requests. Each call opens a fresh HttpURLConnection to the server address
 * in the app's string resource. The connection is set with a JSON content type, the app token
 * header and 10-second timeouts, then disconnected once the response is read.
 */
package co.ab180.airbridge.internal.api

import android.content.Context
import co.ab180.airbridge.R
import co.ab180.airbridge.internal.network.HttpResponse
import co.ab180.airbridge.internal.network.asHttpConnection
import co.ab180.airbridge.internal.network.executeGet
import co.ab180.airbridge.internal.network.executePost
import co.ab180.airbridge.internal.network.setRequestHeader
import co.ab180.airbridge.internal.network.setTimeouts
import java.net.HttpURLConnection
import java.net.URL
import org.koin.java.KoinJavaComponent

/**
 * JSON requests to the tracking server; [path] is relative to its base address. Every request
 * carries the app's token.
 */
internal interface NetworkApi {
    fun get(path: String, token: String): HttpResponse

    fun post(path: String, body: String, token: String): HttpResponse
}

/**
 * Reads the base address from the Context that Koin injects.
 */
internal class DefaultNetworkApi : NetworkApi {
    private val context: Context by KoinJavaComponent.inject(Context::class.java)

    private fun open(path: String, token: String): HttpURLConnection =
        URL(URL(context.getString(R.string.co_ab180_airbridge_server_url)), path).openConnection().asHttpConnection()
            .setTimeouts(TIMEOUT_MS, TIMEOUT_MS)
            .setRequestHeader("Content-Type", "application/json")
            .setRequestHeader(TOKEN_HEADER, token)

    override fun get(path: String, token: String): HttpResponse {
        val connection = open(path, token)
        return try {
            connection.executeGet()
        } finally {
            // Disconnects in finally, so the connection is released even when the request throws.
            connection.disconnect()
        }
    }

    override fun post(path: String, body: String, token: String): HttpResponse {
        val connection = open(path, token)
        // A body can be written only after doOutput is set.
        connection.doOutput = true
        return try {
            connection.executePost(body)
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        const val TOKEN_HEADER = "X-App-Token"
        /**
         * Passed as both of the two timeouts to setTimeouts.
         */
        private const val TIMEOUT_MS = 10000
    }
}
