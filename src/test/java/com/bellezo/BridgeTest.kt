/*
 * Checks the JS-facing tracking modules end to end. Each call goes through host.callMethod, and
 * its effect is read back from the local server, from the JS calls recorded on the react context,
 * or from the stored user. Deep links and attribution are held until JS calls listen, which two
 * tests prove by running the looper with settle before listening. Events are matched by category
 * and device uuid, and tearDown empties the server, so each test sees only what it sent.
 */
package com.bellezo

import android.content.Intent
import android.net.Uri
import co.ab180.airbridge.Airbridge
import co.ab180.airbridge.internal.scrapper.AdvertisingIdProvider
import co.ab180.airbridge.reactnative.AirbridgeRN
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import trackingserver.TrackingServer.Link

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BridgeTest : AppHarness() {
    private val link = "https://abc.airbridge.io/summer"

    /**
     * Picks the emit calls for one event name. Element 3 is the emitted payload.
     */
    private fun emitted(event: String) = jsCalls.filter { it[1] == "emit" && it[2] == event }.map { it[3] }

    /** Runs the main looper for a while, so that anything pending has had its chance. */
    private fun settle() {
        // Waits about 500 ms in total while idling the looper, so anything posted has had its
        // turn.
        val end = System.currentTimeMillis() + 500
        await { System.currentTimeMillis() > end }
    }

    @Test
    fun airbridgeEventMethodsSendTheirCategoriesAndOptions() {
        // The numbers are Doubles, as JS sends them.
        val options = mapOf("action" to "act", "label" to "lab", "value" to 1.5, "attributes" to mapOf("k" to "v"), "semantics" to mapOf("s" to "t"))
        val user = mapOf("ID" to "u-1", "email" to "a@b.c", "alias" to mapOf("crm" to "c-1"), "attributes" to mapOf("age" to 30.0))
        val calls = listOf(
            "addToCart" to "add_to_cart", "purchase" to "order_completed", "viewHome" to "home_view",
            "viewProductDetail" to "product_details_view", "viewProductList" to "product_list_view", "viewSearchResult" to "search_result_view"
        )
        // Every method gets the same options, so each category can be checked against the same
        // values below.
        calls.forEach { host.callMethod("AirbridgeEvent", it.first, options) }
        host.callMethod("AirbridgeEvent", "custom", "my_category", options)
        host.callMethod("AirbridgeEvent", "signUp", user, options)
        // signIn differs from signUp only in its ID, so each event's user.id shows which call set
        // it.
        host.callMethod("AirbridgeEvent", "signIn", user + ("ID" to "u-2"), options)
        host.callMethod("AirbridgeEvent", "signOut", options)
        val categories = calls.map { it.second } + listOf("my_category", "sign_up", "sign_in", "sign_out")
        await { categories.all { tracked(it).isNotEmpty() } }
        for (category in categories) {
            // single() also proves that each category was tracked exactly once.
            val data = tracked(category).single().at("eventData")!!.asJsonObject
            assertEquals(listOf("act", "lab", "v", "t"), listOf("action", "label", "customAttributes.k", "semanticAttributes.s").map { data.at(it)!!.asString })
            // The Double 1.5 from JS arrives as the number 1.5.
            assertEquals(1.5f, data.at("value")!!.asFloat)
        }
        // add_to_cart was sent before signUp, so it carries no user.
        assertNull(tracked("add_to_cart").single().at("user.id"))
        assertEquals("u-1", tracked("sign_up").single().at("user.id")!!.asString)
        assertEquals(30f, tracked("sign_up").single().at("user.attributes.age")!!.asFloat)
        assertEquals("u-2", tracked("sign_in").single().at("user.id")!!.asString)
        // The sign_out event still carries the alias, so the user is cleared only after that event
        // is built.
        assertEquals("c-1", tracked("sign_out").single().at("user.alias.crm")!!.asString)
        // After signOut the stored id, aliases and attributes are all gone.
        assertNull(aliasManager.userId)
        assertTrue(aliasManager.getAliases().isEmpty() && aliasManager.getAttributes().isEmpty())
    }

    @Test
    fun airbridgeStateReplacesOrMergesTheUserAndGivesTheUuid() {
        host.callMethod("AirbridgeState", "startTracking")
        host.callMethod(
            "AirbridgeState", "setUser",
            mapOf("ID" to "u-1", "email" to "a@b.c", "phone" to "010", "alias" to mapOf("crm" to "c-1"), "attributes" to mapOf("age" to 30.0, "vip" to true))
        )
        // The Double 30.0 is stored as the Float 30f.
        assertEquals(mapOf("age" to 30f, "vip" to true), aliasManager.getAttributes())
        // updateUser merges: email is replaced, id and phone stay, and the new alias joins the old
        // one.
        host.callMethod("AirbridgeState", "updateUser", mapOf("email" to "new@b.c", "alias" to mapOf("ad" to "x")))
        assertEquals(listOf("u-1", "new@b.c", "010"), listOf(aliasManager.userId, aliasManager.userEmail, aliasManager.userPhone))
        assertEquals(mapOf("crm" to "c-1", "ad" to "x"), aliasManager.getAliases())
        // setUser replaces the whole user, so fields that are not passed become null and aliases
        // and attributes empty.
        host.callMethod("AirbridgeState", "setUser", mapOf("ID" to "u-2"))
        assertEquals(listOf("u-2", null, null), listOf(aliasManager.userId, aliasManager.userEmail, aliasManager.userPhone))
        assertTrue(aliasManager.getAliases().isEmpty() && aliasManager.getAttributes().isEmpty())

        var uuid: Any? = null
        // The promise is resolved later, so the test waits for it instead of reading the value at
        // once.
        host.callMethod("AirbridgeState", "deviceUUID", object : Promise {
            override fun resolve(value: Any?) {
                uuid = value
            }

            override fun reject(throwable: Throwable) {}
        })
        await { uuid != null }
        assertEquals(GlobalContext.get().get<AdvertisingIdProvider>().getUuid(), uuid)
    }

    @Test
    fun deeplinkOfTheStartingIntentWaitsForJsToListen() {
        server.addLink(link, Link("bellezo://product/9", null, "insta", "summer"))
        server.addLink("https://abc.airbridge.io/later", Link("bellezo://product/10", null, "insta", "later"))
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup()
        // The click reaching the server shows that the starting link was handled.
        await { server.clicks.isNotEmpty() }
        settle()
        // Nothing is emitted while JS has not yet called listen, even after settling.
        assertTrue(emitted("airbridge.deeplink").isEmpty())
        host.callMethod("AirbridgeDeeplink", "listen")
        await { emitted("airbridge.deeplink") == listOf("bellezo://product/9") }

        // The unknown link has no registered target, so it must add no emission.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://abc.airbridge.io/unknown")))
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://abc.airbridge.io/later")))
        await { emitted("airbridge.deeplink").size == 2 }
        settle()
        // After settling, exactly two deep links were emitted, in arrival order.
        assertEquals(listOf("bellezo://product/9", "bellezo://product/10"), emitted("airbridge.deeplink"))
    }

    @Test
    fun placementClickAndImpressionReachTheServer() {
        server.addLink(link, Link("bellezo://product/9", null, "insta", "summer"))
        host.callMethod("AirbridgePlacement", "click", link, null, null)
        host.callMethod("AirbridgePlacement", "impression", link)
        // A click reaches the server as server_to_server_click and an impression as view.
        await { server.clicks.map { it.source }.toSet() == setOf("server_to_server_click", "view") }
        assertTrue(server.clicks.all { it.url == link })
    }

    @Test
    fun attributionOfTheStartWaitsForJsToListen() {
        server.addLink(link, Link("bellezo://product/9", null, "insta", "summer"))
        host.callMethod("AirbridgePlacement", "click", link, null, null)
        await { server.clicks.isNotEmpty() }
        // The app's next start fetches what the server attributed the device's click to.
        stopTrackingLibrary()
        AirbridgeRN.init(app, MainApplication.APP_NAME, MainApplication.APP_TOKEN)
        // Blocks until the new start has fetched the attribution result.
        runBlocking { Airbridge.deviceInfo.getAttributionResult() }
        assertTrue(emitted("airbridge.attribution").isEmpty())
        host.callMethod("AirbridgeAttribution", "listen")
        // listen emits the held attribution at once, with no await needed, and single() proves it
        // is emitted once.
        val attribution = (emitted("airbridge.attribution").single() as ReadableMap).toHashMap()
        // Every value is a string, including "true" for attributed.
        assertEquals(mapOf("attributed" to "true", "trackingLink" to link, "channel" to "insta", "campaign" to "summer"), attribution)
    }
}
