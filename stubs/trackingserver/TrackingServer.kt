// Stand-in for the tracking library's server (the real one can't be reached here): a small HTTP
// server on loopback that serves the paths EventDispatcher calls. It keeps every event and log
// batch it receives, resolves tracking links from its own link table, records each click by device
// (its Android id) and answers attribution and deferred deep links from that device's clicks.
// A run or test adds links and reads what it received through this class.
package trackingserver

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList

class TrackingServer(port: Int) {
    /** One tracking link: where it leads and what it attributes an install to. */
    data class Link(val deepLink: String?, val fallbackLink: String?, val channel: String, val campaign: String)

    /** A received request: the app, its token, the event type or log level, and the JSON body. */
    data class Received(val app: String, val token: String?, val kind: String, val body: JsonObject)

    data class Click(val device: String, val url: String, val source: String)

    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val links = HashMap<String, Link>()
    val events = CopyOnWriteArrayList<Received>()
    /** Event posts answered with [eventStatus] instead of being kept. */
    val refusedEvents = CopyOnWriteArrayList<Received>()
    val logBatches = CopyOnWriteArrayList<Received>()
    val clicks = CopyOnWriteArrayList<Click>()

    /** Answered to event posts instead of 200 while set: lets a run see the queue keep or drop events. */
    @Volatile
    var eventStatus = 200

    init {
        server.createContext("/apps/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                answer(exchange, 400, mapOf("error" to e.toString()))
            }
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    @Synchronized
    fun addLink(trackingLink: String, link: Link) {
        links[trackingLink] = link
    }

    fun clear() {
        events.clear()
        refusedEvents.clear()
        logBatches.clear()
        clicks.clear()
        eventStatus = 200
    }

    private fun handle(exchange: HttpExchange) {
        val token = exchange.requestHeaders.getFirst("X-App-Token")
            ?: return answer(exchange, 401, mapOf("error" to "no app token"))
        // /apps/<name>/<call>[/<kind>]
        val parts = exchange.requestURI.path.split("/").drop(2)
        val app = parts[0]
        val body = if (exchange.requestMethod == "POST") {
            JsonParser.parseString(exchange.requestBody.readBytes().toString(Charsets.UTF_8)).asJsonObject
        } else {
            JsonObject()
        }
        when (parts[1]) {
            "events" -> {
                val received = Received(app, token, parts[2], body)
                if (eventStatus != 200) {
                    refusedEvents.add(received)
                    return answer(exchange, eventStatus, mapOf("error" to "status $eventStatus"))
                }
                events.add(received)
                answer(exchange, 200, emptyMap<String, String>())
            }
            "logs" -> {
                logBatches.add(Received(app, token, parts[2], body))
                answer(exchange, 200, emptyMap<String, String>())
            }
            "clicks" -> {
                val url = body["clickURL"].asString
                val link = synchronized(this) { links[url] }
                    ?: return answer(exchange, 404, mapOf("error" to "unknown link $url"))
                clicks.add(Click(device(body["androidId"]?.takeIf { !it.isJsonNull }?.asString), url, body["clickSource"].asString))
                answer(exchange, 200, mapOf("deepLink" to link.deepLink, "fallbackLink" to link.fallbackLink))
            }
            "deferred-deeplinks" -> {
                val androidId = body.getAsJsonObject("device")["androidId"]
                val link = lastClick(device(androidId?.takeIf { !it.isJsonNull }?.asString))?.let { linkOf(it) }
                answer(exchange, 200, mapOf("deepLink" to link?.deepLink, "fallbackLink" to link?.fallbackLink))
            }
            "attribution" -> {
                val query = exchange.requestURI.rawQuery.orEmpty().split("&").associate {
                    it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
                }
                val device = device(query["androidId"]?.takeIf { it != "null" })
                val click = lastClick(device)
                val link = click?.let { linkOf(it) }
                answer(
                    exchange, 200,
                    if (click == null || link == null) mapOf("attributed" to "false")
                    else mapOf("attributed" to "true", "trackingLink" to click.url, "channel" to link.channel, "campaign" to link.campaign)
                )
            }
            else -> answer(exchange, 404, mapOf("error" to "no such call"))
        }
    }

    private fun device(androidId: String?) = androidId ?: "unknown"

    /** The device's last click; views (impressions) are not clicks. */
    private fun lastClick(device: String) = clicks.lastOrNull { it.device == device && it.source != "view" }

    @Synchronized
    private fun linkOf(click: Click) = links[click.url]

    private fun answer(exchange: HttpExchange, status: Int, body: Any) {
        val bytes = gson.toJson(body).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
