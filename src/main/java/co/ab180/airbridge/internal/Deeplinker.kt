/*
 * Turns an incoming Intent into the deeplink URI an app should open, and sorts link strings into
 * Airbridge-owned and other links. An intent is marked handled before any work, so a second call
 * with the same intent yields null. Plain links come back as parsed, while links on the tracking
 * domain, the deeplink.page domain or a custom domain are resolved through trackClick and replaced
 * by the deepLink it returns. Collaborators are injected lazily through Koin, so Koin must be
 * started before the first call that touches them.
 */
package co.ab180.airbridge.internal

import android.content.Context
import android.content.Intent
import android.net.Uri
import co.ab180.airbridge.AirbridgeCallback
import co.ab180.airbridge.AirbridgeConfig
import co.ab180.airbridge.R
import co.ab180.airbridge.internal.api.EventDispatcher
import co.ab180.airbridge.internal.event.model.Event
import co.ab180.airbridge.internal.scrapper.AdvertisingIdProvider
import co.ab180.airbridge.internal.scrapper.AppConfig
import co.ab180.airbridge.internal.network.IntentHelper
import org.koin.java.KoinJavaComponent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class Deeplinker {
    private val context: Context by KoinJavaComponent.inject(Context::class.java)
    private val airbridgeConfig: AirbridgeConfig by KoinJavaComponent.inject(AirbridgeConfig::class.java)
    private val linkService: EventDispatcher by KoinJavaComponent.inject(EventDispatcher::class.java)
    private val appConfig: AppConfig by KoinJavaComponent.inject(AppConfig::class.java)
    private val advertisingIdProvider: AdvertisingIdProvider by KoinJavaComponent.inject(AdvertisingIdProvider::class.java)

    /**
     * Entries may be full URLs or bare hosts, and isDeeplinkPage compares either form against the
     * link's host.
     */
    private fun collectCustomDomains(): List<String> {
        // Even if custom domains are set in both the source code and resource file,
        // only unique domains are returned.
        return mutableSetOf<String>().apply {
            addAll(airbridgeConfig.customDomains)
            addAll(context.resources.getStringArray(R.array.co_ab180_airbridge_custom_domains))
        }.toList()
    }

    /**
     * Unlike hasAirbridgeParam, query parameters are not considered here, so only the host
     * decides.
     */
    private fun isAirbridgeLink(link: String?): Boolean {
        return when {
            link.isNullOrEmpty() -> false
            isAirbridgeDomain(link) -> true
            isDeeplinkPage(link) -> true
            else -> false
        }
    }

    /**
     * Returns null for an already handled intent or one without data, and throws when the server
     * resolves the click to an empty deepLink.
     */
    suspend fun getActualDeeplink(intent: Intent): Uri? {
        if (IntentHelper.isHandled(intent)) {
            return null
        }

        // Marking happens before the data check, so even a data-less intent is consumed, and a
        // repeated call cannot send the same click twice.
        IntentHelper.markHandled(intent)

        val dataString = intent.dataString

        if (dataString == null) {
            return null
        }

        if (!isAirbridgeLink(dataString)) {
            // this data is not made by Airbridge
            return Uri.parse(dataString)
        }

        // Sent with no advertising id and deferred set to true, unlike the fire-and-forget count
        // in increaseTrackingLinkClickEvent.
        val result = linkService.trackClick(
            clickURL = dataString,
            gaid = null,
            androidId = appConfig.getAndroidId(),
            clickSource = "server_to_server_click",
            deferred = true
        )

        if (result.deepLink.isNullOrEmpty()) {
            throw Exception("'$dataString' link seems not having any path")
        } else {
            return Uri.parse(result.deepLink)
        }
    }

    /**
     * Any Throwable from the fetch is treated like a response without a deep link and yields null.
     */
    suspend fun getDeferredDeeplink(event: Event): String? {
        return try {
            val deferredDeeplink = linkService.fetchDeferredDeeplink(event)
            deferredDeeplink.deepLink
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * The callback sees onSuccess then onComplete, onComplete alone when no URI applies, or
     * onFailure if anything in the block throws, including onSuccess itself.
     */
    fun parse(intent: Intent, callback: AirbridgeCallback<Uri>): Job {
        return GlobalScope.launch(Dispatchers.Main) {
            try {
                val actualDeeplink = getActualDeeplink(intent)
                actualDeeplink?.let {
                    callback.onSuccess(it)
                }
                callback.onComplete()
            } catch (e: Throwable) {
                callback.onFailure(e)
            }
        }
    }

    /**
     * Runs on the IO dispatcher so the advertising id lookup and network call stay off the main
     * thread.
     */
    fun increaseTrackingLinkClickEvent(link: String): Job {
        return GlobalScope.launch(Dispatchers.IO) {
            try {
                linkService.trackClick(
                    clickURL = link,
                    gaid = advertisingIdProvider.getAdvertisingId(),
                    androidId = appConfig.getAndroidId(),
                    clickSource = "server_to_server_click",
                    deferred = false
                )
            } catch (e: Throwable) {
                // failures are ignored
            }
        }
    }

    fun isAirbridgeDomain(link: String?): Boolean {
        if (link == null || link.isEmpty()) {
            return false
        }
        val uri = Uri.parse(link)
        if (uri.scheme.isNullOrEmpty() || uri.host.isNullOrEmpty()) {
            return false
        }

        if (uri.scheme != SCHEME_HTTP && uri.scheme != SCHEME_HTTPS) {
            return false
        }

        if (uri.host.toString().endsWith(AIRBRIDGE_DOMAIN)) {
            return true
        }

        return false
    }

    fun hasAirbridgeParam(link: String?): Boolean {
        if (link == null || link.isEmpty()) {
            return false
        }
        return if (isAirbridgeDomain(link)) {
            true
        } else if (isDeeplinkPage(link)) {
            true
        } else {
            val uri = Uri.parse(link)
            val query = uri.queryParameterNames
            // The non-short-circuit or evaluates both lookups, and either key present is enough.
            query.contains("airbridge") or query.contains("airbridge_referrer")
        }
    }

    fun isDeeplinkPage(link: String?): Boolean {
        if (link == null || link.isEmpty()) {
            return false
        }
        val uri = Uri.parse(link)
        if (uri.scheme.isNullOrEmpty() || uri.host.isNullOrEmpty()) {
            return false
        }

        if (uri.scheme != SCHEME_HTTP && uri.scheme != SCHEME_HTTPS) {
            return false
        }

        if (uri.host.toString().endsWith(DEEPLINK_DOMAIN)) {
            return true
        }

        for (domain in collectCustomDomains()) {
            if (Uri.parse(domain).host == uri.host || uri.host == domain) {
                return true
            }
        }
        return false
    }

    companion object {
        private const val SCHEME_HTTP = "http"
        private const val SCHEME_HTTPS = "https"

        private const val AIRBRIDGE_DOMAIN = "airbridge.io"
        private const val DEEPLINK_DOMAIN = "deeplink.page"
    }
}
