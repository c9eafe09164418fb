/*
 * Lets a WebView page track events and set aliases through the native SDK.
 */
package co.ab180.airbridge.internal.hybrid

import android.webkit.JavascriptInterface
import co.ab180.airbridge.event.Event
import co.ab180.airbridge.internal.EventTracker
import co.ab180.airbridge.internal.storage.preference.AliasManager
import com.google.gson.Gson

/**
 * The `AirbridgeNative` object of a WebView's pages.
 */
internal class AirbridgeJavascriptInterface(
    private val nativeAppName: String,
    private val aliasManager: AliasManager,
    private val eventTracker: EventTracker,
) {
    /** Tracks the page's event, given as JSON with the fields of [Event] by name. */
    @JavascriptInterface
    fun event(json: String) {
        // Gson fills the fields without calling the Kotlin constructor, so JSON that lacks a field
        // leaves it null.
        val event = Gson().fromJson(json, Event::class.java)
        // The map's plus replaces any entry the page sent under "nativeAppName" with this app's
        // name.
        event.semanticAttributes = (event.semanticAttributes ?: emptyMap()) + ("nativeAppName" to nativeAppName)
        eventTracker.track(event)
    }

    /**
     * Stores the alias through the same AliasManager the native app uses.
     */
    @JavascriptInterface
    fun setAlias(key: String, value: String) = aliasManager.set(key, value)
}
