/*
 * Registers one link on the server and launches the activity with it. JS then listens for deep
 * links and attribution and sends one home-view event. The test waits for all of that to reach the
 * server and JS, then prints the server's events and clicks and every JS call.
 */
package com.bellezo

import android.content.Intent
import android.net.Uri
import co.ab180.airbridge.internal.event.data.EventType
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import trackingserver.TrackingServer.Link

/**
 * The README's start command (`mvn -B test -Dtest=AppStart`; the plain test run leaves it out):
 * MainApplication and MainActivity under Robolectric, launched with a tracking link, against the
 * tracking-server stand-in. It prints what the app did.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart : AppHarness() {
    @Test
    fun start() {
        val link = "https://abc.airbridge.io/start"
        // The link resolves to an in-app deep link. Its channel readme and campaign start are what
        // the attribution emission carries.
        server.addLink(link, Link("bellezo://home", null, "readme", "start"))
        println("Native modules: ${host.nativeModules.keys}")
        println("View managers: ${host.viewManagers.keys}")
        val activity = launch(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        println("Started ${activity.javaClass.name} with $link")
        host.callMethod("AirbridgeDeeplink", "listen")
        host.callMethod("AirbridgeAttribution", "listen")
        host.callMethod("AirbridgeEvent", "viewHome", mapOf("action" to "start"))
        // The wait covers the open event, the home_view event and both JS emissions. If any one is
        // missing, await fails after its 10 s default.
        await {
            received(EventType.OPEN).isNotEmpty() && tracked("home_view").isNotEmpty() &&
                jsCalls.any { it.contains("airbridge.deeplink") } && jsCalls.any { it.contains("airbridge.attribution") }
        }
        // EventType.from maps the stored code string back to the type for printing. Events without
        // eventData print an empty string.
        server.events.forEach { println("Server received ${EventType.from(it.kind.toInt())} event ${it.body.at("eventData") ?: ""}") }
        server.clicks.forEach { println("Server received a click on ${it.url} (${it.source})") }
        jsCalls.forEach { println("JS side received $it") }
    }
}
