/*
 * Fetches the server's attribution for this device, keyed by the Android id, and caches the first
 * successful answer for the life of the object. start() runs the fetch in the background, and
 * getAttributionResult() can also be awaited directly. A mutex serializes the calls, so while one
 * fetch is in flight, other callers wait and then get the cached value.
 */
package co.ab180.airbridge.internal

import co.ab180.airbridge.AirbridgeConfig
import co.ab180.airbridge.internal.api.EventDispatcher
import co.ab180.airbridge.internal.scrapper.AppConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.koin.java.KoinJavaComponent

/**
 * Fetches what the server attributed this device's install to, once, keeps it and hands it to the
 * config's listener.
 */
internal class AttributionProvider {
    private val config: AirbridgeConfig by KoinJavaComponent.inject(AirbridgeConfig::class.java)
    private val dispatcher: EventDispatcher by KoinJavaComponent.inject(EventDispatcher::class.java)
    private val appConfig: AppConfig by KoinJavaComponent.inject(AppConfig::class.java)
    /**
     * Only one caller at a time can check the cache and fetch, so two concurrent calls never send
     * two requests.
     */
    private val mutex = Mutex()

    @Volatile
    private var result: Map<String, String>? = null

    fun start() {
        GlobalScope.launch(Dispatchers.IO) { getAttributionResult() }
    }

    /** Null while the server can't be reached; a later call fetches again. */
    suspend fun getAttributionResult(): Map<String, String>? = mutex.withLock {
        // A cached result is returned without a request. The listener is therefore notified only
        // on the first success.
        result ?: try {
            dispatcher.fetchAttributionResult(appConfig.getAndroidId()).also {
                result = it
                config.onAttributionResultReceiveListener?.onAttributionResultReceived(it)
            }
        } catch (e: Exception) {
            // Any failure, including a non-2xx status, is logged at INFO and leaves the cache
            // empty.
            AirbridgeLog.logger.info("Attribution could not be fetched: $e")
            null
        }
    }
}
