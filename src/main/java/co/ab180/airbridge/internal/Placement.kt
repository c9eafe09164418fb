/*
 * Records ad placement impressions and clicks through the event dispatcher, and for clicks then
 * opens the returned deep link or fallback link. The impression and click methods start coroutines
 * on GlobalScope around the suspend track functions, using IO for impressions and Main for clicks.
 * Dependencies are injected lazily through Koin. The advertising id is fetched only when
 * skipAdvertisingId is false, while the Android id is always sent.
 */
package co.ab180.airbridge.internal

import android.content.Context
import android.content.Intent
import android.net.Uri
import co.ab180.airbridge.AirbridgeCallback
import co.ab180.airbridge.internal.api.EventDispatcher
import co.ab180.airbridge.internal.model.response.ClickResult
import co.ab180.airbridge.internal.scrapper.AdvertisingIdProvider
import co.ab180.airbridge.internal.scrapper.AppConfig
import org.koin.java.KoinJavaComponent.inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class Placement {

    private val context: Context by inject(Context::class.java)
    private val trackingClient: EventDispatcher by inject(EventDispatcher::class.java)
    private val appConfig: AppConfig by inject(AppConfig::class.java)
    private val advertisingIdProvider: AdvertisingIdProvider by inject(AdvertisingIdProvider::class.java)

    /**
     * Returns false for a null or empty link, or when parsing or starting the activity throws, so
     * callers can try the next link. NEW_TASK lets startActivity work from a non-activity Context.
     */
    private fun openLink(trackingLink: String?): Boolean {
        if (trackingLink.isNullOrEmpty()) {
            return false
        }
        return try {
            val uri: Uri = Uri.parse(trackingLink)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            context.startActivity(intent)
            true
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * Any exception is caught and dropped, so callers get no failure signal; the Job only allows
     * waiting or cancelling.
     */
    fun impression(trackingLink: String, skipAdvertisingId: Boolean): Job = GlobalScope.launch(Dispatchers.IO) {
        try {
            trackImpression(trackingLink, skipAdvertisingId)
        } catch (e: Throwable) {
        }
    }

    /**
     * Callbacks run on the main thread; onComplete follows onSuccess, and on failure only
     * onFailure is called.
     */
    fun click(trackingLink: String, skipAdvertisingId: Boolean, callback: AirbridgeCallback<Boolean>? = null): Job = GlobalScope.launch(Dispatchers.Main) {
        try {
            val success = trackClick(trackingLink, skipAdvertisingId)
            callback?.onSuccess(success)
            callback?.onComplete()
        } catch (e: Throwable) {
            callback?.onFailure(e)
        }
    }

    suspend fun trackImpression(trackingLink: String, skipAdvertisingId: Boolean) {
        val advertisingId = if (skipAdvertisingId) null else advertisingIdProvider.getAdvertisingId()
        // Impressions use the same dispatcher call with the "view" type, and the result is
        // ignored.
        trackingClient.trackClick(trackingLink, advertisingId, appConfig.getAndroidId(), "view", false)
    }

    /**
     * For example, a null deep link with a valid fallback link returns true; if both fail, it
     * returns false.
     */
    suspend fun trackClick(trackingLink: String, skipAdvertisingId: Boolean): Boolean {
        val advertisingId = if (skipAdvertisingId) null else advertisingIdProvider.getAdvertisingId()
        val clickResult: ClickResult = trackingClient.trackClick(trackingLink, advertisingId, appConfig.getAndroidId(), "server_to_server_click", false)
        // Try the deep link first, then fall back to the fallback link
        return if (openLink(clickResult.deepLink)) {
            true
        } else {
            openLink(clickResult.fallbackLink)
        }
    }
}
