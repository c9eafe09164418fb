/*
 * Builds the tracking server's requests on top of NetworkApi. Each body is serialized to JSON with
 * Gson, and every path is placed under "apps/<name>/". Responses that return data go through
 * transform.
 */
package co.ab180.airbridge.internal.api

import co.ab180.airbridge.internal.event.model.Event
import co.ab180.airbridge.internal.model.request.LogBatch
import co.ab180.airbridge.internal.model.data.LogPriority
import co.ab180.airbridge.internal.model.response.ClickResult
import co.ab180.airbridge.internal.network.transform
import com.google.gson.Gson
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The tracking server's calls for the app of [name] and [token]; a status outside 2xx throws
 * DispatchException.
 */
internal class EventDispatcher(private val name: String, private val token: String, private val networkApi: NetworkApi) {
    private val gson = Gson()

    /**
     * Runs the blocking request on the IO dispatcher. For example, name "shop" and path "events/2"
     * give "apps/shop/events/2".
     */
    private suspend fun post(path: String, body: Any) = withContext(Dispatchers.IO) {
        networkApi.post("apps/$name/$path", gson.toJson(body), token)
    }

    /**
     * [type] is an EventType code, such as 2 for EVENT.
     */
    suspend fun dispatch(type: Int, event: Event) {
        post("events/$type", event)
    }

    /** Sends a click on a tracking link and gives what the link resolves to. */
    suspend fun trackClick(clickURL: String, gaid: String?, androidId: String?, clickSource: String, deferred: Boolean): ClickResult =
        post(
            "clicks",
            mapOf("clickURL" to clickURL, "gaid" to gaid, "androidId" to androidId, "clickSource" to clickSource, "deferred" to deferred)
        ).transform()

    /** The deep link of the last click made on the event's device. */
    suspend fun fetchDeferredDeeplink(event: Event): ClickResult = post("deferred-deeplinks", event).transform()

    /**
     * The path ends in the priority's label. For example, ERROR posts to "logs/error".
     */
    suspend fun dispatch(priority: LogPriority, batch: LogBatch) {
        post("logs/${priority.label}", batch)
    }

    suspend fun fetchAttributionResult(androidId: String?): Map<String, String> = withContext(Dispatchers.IO) {
        // A null androidId becomes the string "null" before it is URL-encoded.
        networkApi.get("apps/$name/attribution?androidId=${URLEncoder.encode(androidId.toString(), "UTF-8")}", token)
            .transform<Map<String, String>>()
    }
}
