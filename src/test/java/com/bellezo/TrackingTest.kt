/*
 * Runs the Airbridge tracking library inside the app under Robolectric and checks, through a local
 * TrackingServer, what it sends. The tests cover the single open event at start, event payloads
 * with device and user data, queueing on server errors and dropping on rejection, and the user
 * across a restart and after expiry. They also cover deep-link resolution, clicks and impressions,
 * push tokens, the WebView JavaScript interface, store referrers and advertising IDs, and error
 * logs. Sent data is waited for with await, and callback APIs are read through result as a value
 * or a failure. restart takes a block that sets options such as isAutoStartTrackingEnabled or
 * customDomains, and persistence tests set data before calling it and read it back after.
 */
package com.bellezo

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.Bundle
import android.net.Uri
import android.webkit.WebView
import co.ab180.airbridge.AdvertisingIdInfo
import co.ab180.airbridge.Airbridge
import co.ab180.airbridge.ReferrerDetails
import co.ab180.airbridge.event.Event
import co.ab180.airbridge.event.StandardEventCategory
import co.ab180.airbridge.internal.AirbridgeLog
import co.ab180.airbridge.internal.event.data.EventType
import co.ab180.airbridge.internal.hybrid.AirbridgeJavascriptInterface
import kotlinx.coroutines.runBlocking
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import storeprovider.StoreProvider
import trackingserver.TrackingServer.Link

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TrackingTest : AppHarness() {
    private val deepLinked = "https://abc.airbridge.io/spring"

    @Test
    fun startSendsOpenOnceAndNeedsInit() {
        // Tracking starts by default, so the open event comes without any startTracking call.
        await { received(EventType.OPEN).size == 1 }
        assertEquals(MainApplication.APP_TOKEN, server.events.first().token)
        Airbridge.startTracking()
        // The pause gives a second open, if one were sent, time to arrive before the count is
        // checked; startTracking while already tracking must add none.
        Thread.sleep(300)
        assertEquals(1, received(EventType.OPEN).size)
        stopTrackingLibrary()
        // After stopTrackingLibrary, startTracking throws IllegalStateException until the library
        // is set up again.
        assertThrows(IllegalStateException::class.java) { Airbridge.startTracking() }
    }

    @Test
    fun trackEventFormsSendEventDataWithDeviceAndUser() {
        Airbridge.currentUser.setId("user-1")
        Airbridge.trackEvent(Event(StandardEventCategory.HOME_VIEW, "home", "main", 1, mapOf("screen" to "top"), mapOf("ab" to "b")))
        Airbridge.trackEvent(StandardEventCategory.ADD_TO_CART, "cart", "red", 2.5, mapOf("sku" to "s1"), mapOf("c" to "d"))
        Airbridge.trackEvent("custom_category", "act", null, 3)
        // The three calls use the three trackEvent forms: an Event, a StandardEventCategory with
        // its fields, and a category string with a null label. Exactly one event per category is
        // expected.
        await { tracked("home_view").size + tracked("add_to_cart").size + tracked("custom_category").size == 3 }
        val cart = tracked("add_to_cart").single()
        assertEquals("cart", cart.at("eventData.action")!!.asString)
        assertEquals("red", cart.at("eventData.label")!!.asString)
        // 2.5 is matched with zero tolerance, so the value must reach the server as the same
        // double.
        assertEquals(2.5, cart.at("eventData.value")!!.asDouble, 0.0)
        assertEquals("s1", cart.at("eventData.semanticAttributes.sku")!!.asString)
        assertEquals("d", cart.at("eventData.customAttributes.c")!!.asString)
        assertEquals("user-1", cart.at("user.id")!!.asString)
        assertEquals(app.packageName, cart.at("device.packageName")!!.asString)
        assertEquals("top", tracked("home_view").single().at("eventData.semanticAttributes.screen")!!.asString)
        assertEquals(3, tracked("custom_category").single().at("eventData.value")!!.asInt)
    }

    @Test
    fun eventsBeforeStartTrackingAreDropped() {
        // With auto start off, an event tracked before startTracking must never be sent, not even
        // after tracking starts.
        restart { isAutoStartTrackingEnabled = false }
        Airbridge.trackEvent("early")
        Airbridge.startTracking()
        Airbridge.trackEvent("late")
        await { tracked("late").isNotEmpty() }
        assertTrue(tracked("early").isEmpty())
    }

    @Test
    fun queueKeepsEventsOnServerErrorsAndSendsOldestFirst() {
        await { received(EventType.OPEN).isNotEmpty() }
        // A 500 status makes the server refuse events, which the test expects to stay queued and
        // be sent again.
        server.eventStatus = 500
        Airbridge.trackEvent("first")
        // The short pause keeps the two events apart in time before the oldest-first check below.
        Thread.sleep(5)
        Airbridge.trackEvent("second")
        // Both events are made off the caller's thread: the first can be refused before the second is stored.
        await { server.refusedEvents.isNotEmpty() && rows("event") == 2 }
        server.eventStatus = 200
        // With the status back at 200, the queue must empty and "second" arrive; this wait gets a
        // longer 15000 ms limit.
        await(15000) { rows("event") == 0 && tracked("second").isNotEmpty() }
        // Each event is expected once, in the order tracked, even though "first" was refused at
        // least once before it was accepted.
        val categories = received(EventType.EVENT).map { it.at("eventData.category")!!.asString }
        assertEquals(listOf("first", "second"), categories)
        // Only the first event of its type and session state on this device is the first in its category.
        assertEquals(listOf(true, false), received(EventType.EVENT).map { it.at("session.firstInCategory")!!.asBoolean })
    }

    @Test
    fun queueDropsEventsThatTheServerRejects() {
        await { received(EventType.OPEN).isNotEmpty() }
        // Unlike 500, a 400 drops the event: the queue must be empty while the refusal is
        // recorded, and nothing resends it once the status is 200 again.
        server.eventStatus = 400
        Airbridge.trackEvent("rejected")
        await { server.refusedEvents.isNotEmpty() && rows("event") == 0 }
        server.eventStatus = 200
        Airbridge.trackEvent("accepted")
        await { tracked("accepted").isNotEmpty() }
        assertTrue(tracked("rejected").isEmpty())
    }

    @Test
    fun userPersistsGoesWithEventsAndExpires() {
        Airbridge.currentUser.apply {
            setId("id-7"); setEmail("a@b.c"); setPhone("010"); setAlias("crm", "c-1"); setAttribute("age", 30); setAttribute("vip", true)
        }
        // All the user fields set above must survive the restart and go with the next event.
        restart()
        Airbridge.trackEvent("with_user")
        await { tracked("with_user").isNotEmpty() }
        val user = tracked("with_user").single().at("user")!!.asJsonObject
        assertEquals("id-7", user.at("id")!!.asString)
        assertEquals("a@b.c", user.at("email")!!.asString)
        assertEquals("010", user.at("phone")!!.asString)
        assertEquals("c-1", user.at("alias.crm")!!.asString)
        assertEquals(30, user.at("attributes.age")!!.asInt)
        assertTrue(user.at("attributes.vip")!!.asBoolean)
        Airbridge.expireUser()
        Airbridge.trackEvent("expired")
        await { tracked("expired").isNotEmpty() }
        val expired = tracked("expired").single().at("user")!!.asJsonObject
        // After expireUser the id is absent and alias is an empty object, not a missing one.
        assertNull(expired.at("id"))
        assertEquals(0, expired.at("alias")!!.asJsonObject.size())
    }

    @Test
    fun getDeeplinkResolvesTrackingLinks() {
        server.addLink(deepLinked, Link("bellezo://product/1", null, "insta", "spring"))
        server.addLink("https://go.deeplink.page/none", Link(null, "https://bellezo.com", "insta", "none"))
        server.addLink("https://links.bellezo.com/custom", Link("bellezo://custom", null, "web", "custom"))
        fun resolve(intent: Intent) = result<Uri> { Airbridge.getDeeplink(intent, it) }
        fun view(link: String) = Intent(Intent.ACTION_VIEW, Uri.parse(link))

        val intent = view(deepLinked)
        assertEquals("bellezo://product/1", resolve(intent).value.toString())
        // The same Intent object resolves only once: a second call succeeds with a null value.
        assertNull(resolve(intent).value)
        // A link that is not a tracking link comes back unchanged.
        assertEquals("https://example.com/a", resolve(view("https://example.com/a")).value.toString())
        // A tracking link with only a fallback, or one the server doesn't know, gives a failure.
        assertTrue(resolve(view("https://go.deeplink.page/none")).failure != null)
        assertTrue(resolve(view("https://abc.airbridge.io/unknown")).failure != null)
        // The custom domain is passed through as it is until it is listed in customDomains; after
        // a restart with that option, the same URL resolves to its deep link.
        assertEquals("https://links.bellezo.com/custom", resolve(view("https://links.bellezo.com/custom")).value.toString())
        restart { customDomains = listOf("links.bellezo.com") }
        assertEquals("bellezo://custom", resolve(view("https://links.bellezo.com/custom")).value.toString())
    }

    @Test
    fun clickOpensDeepLinkOrFallbackAndImpressionOpensNothing() {
        server.addLink(deepLinked, Link("bellezo://product/1", "https://bellezo.com", "insta", "spring"))
        server.addLink("https://abc.airbridge.io/fallback", Link(null, "https://bellezo.com/f", "insta", "f"))
        server.addLink("https://abc.airbridge.io/nowhere", Link(null, null, "insta", "n"))
        val started = shadowOf(app)
        // A click opens the deep link even though a fallback exists and reports true; with no deep
        // link the fallback opens, and with neither the click reports false.
        assertEquals(true, result<Boolean> { Airbridge.click(deepLinked, it) }.value)
        assertEquals("bellezo://product/1", started.nextStartedActivity.dataString)
        assertEquals(true, result<Boolean> { Airbridge.click("https://abc.airbridge.io/fallback", it) }.value)
        assertEquals("https://bellezo.com/f", started.nextStartedActivity.dataString)
        assertEquals(false, result<Boolean> { Airbridge.click("https://abc.airbridge.io/nowhere", it) }.value)
        Airbridge.impression(deepLinked)
        await { server.clicks.any { it.source == "view" } }
        // Null here shows that neither the false click nor the impression started an activity.
        assertNull(started.nextStartedActivity)
        // All three clicks, including the one that opened nothing, reach the server as
        // server_to_server_click, while the impression came with source view.
        assertEquals(3, server.clicks.count { it.source == "server_to_server_click" })
    }

    @Test
    fun pushTokenGivenBeforeStartIsSentWhenTrackingStarts() {
        restart { isAutoStartTrackingEnabled = false }
        // A push token registered while tracking is off must be kept and sent as a PUSH_TOKEN
        // event once startTracking runs.
        Airbridge.registerPushToken("token-1")
        Airbridge.startTracking()
        await { received(EventType.PUSH_TOKEN).any { it.at("pushToken")!!.asString == "token-1" } }
    }

    @Test
    fun javascriptInterfaceTracksPageEventsAndKeepsAliases() {
        val webView = WebView(app)
        Airbridge.setJavascriptInterface(webView, "bellezo-web")
        val page = shadowOf(webView).getJavascriptInterface("AirbridgeNative") as AirbridgeJavascriptInterface
        page.setAlias("web_id", "w-1")
        page.event("""{"category":"web_view","action":"open","value":5,"customAttributes":{"k":"v"}}""")
        await { tracked("web_view").isNotEmpty() }
        val event = tracked("web_view").single()
        // The name given to setJavascriptInterface is added to the page's event as nativeAppName,
        // and the alias that the page sets on the AirbridgeNative interface goes into user.alias.
        assertEquals("bellezo-web", event.at("eventData.semanticAttributes.nativeAppName")!!.asString)
        assertEquals("v", event.at("eventData.customAttributes.k")!!.asString)
        assertEquals("w-1", event.at("user.alias.web_id")!!.asString)
    }

    @Test
    fun deviceInfoAliasesUuidAndAttribution() {
        val info = Airbridge.deviceInfo
        info.setAlias("a", "1")
        info.setAlias("b", "2")
        info.removeAlias("a")
        // Setting a and b and then removing a leaves only b.
        assertEquals(mapOf("b" to "2"), aliasManager.getAliases())
        info.clearAlias()
        assertTrue(aliasManager.getAliases().isEmpty())

        // The suspending and callback forms of getUUID must give the same value, and that value
        // must survive the restart below.
        val uuid = runBlocking { info.getUUID() }
        assertEquals(uuid, result<String> { info.getUUID(it) }.value)
        server.addLink(deepLinked, Link("bellezo://product/1", null, "insta", "spring"))
        result<Boolean> { Airbridge.click(deepLinked, it) }
        // The click before the restart gives the attribution. After it, the result holds the
        // link's channel and campaign, and attributed is "true".
        restart()
        assertEquals(uuid, runBlocking { Airbridge.deviceInfo.getUUID() })
        val attribution = result<Map<String, String>> { Airbridge.deviceInfo.getAttributionResult(it) }.value!!
        assertEquals(mapOf("attributed" to "true", "trackingLink" to deepLinked, "channel" to "insta", "campaign" to "spring"), attribution)
    }

    @Test
    fun storeReferrersAndAdvertisingIds() {
        val info = Airbridge.deviceInfo
        // With no store providers and no Play Store service, the Google referrer is null, the
        // Google ad ID is empty and not limited, and the Huawei referrer is null.
        assertNull(result<ReferrerDetails> { info.getGoogleInstallReferrerDetails(it) }.value)
        assertEquals(AdvertisingIdInfo("", false), result<AdvertisingIdInfo> { info.getGoogleAdvertisingIdInfo(it) }.value)
        assertNull(runBlocking { info.getHuaweiInstallReferrerDetails() })

        val referrer = mapOf("referrer" to "utm_source=store", "click_timestamp" to 10L, "install_timestamp" to 20L)
        // Each authority gets the same referrer row; the last authority's row is then replaced by
        // an advertising-ID row.
        for (authority in listOf("com.huawei.appmarket.commondata", "com.onestore.android.external.referrer", "com.huawei.hwid.pps.apiprovider")) {
            Robolectric.setupContentProvider(StoreProvider::class.java, authority)
            StoreProvider.rows[authority] = referrer
        }
        StoreProvider.rows["com.huawei.hwid.pps.apiprovider"] = mapOf("advertising_id" to "oaid-1", "limit_ad_tracking" to 1L)
        assertEquals(ReferrerDetails("utm_source=store", 10, 20), runBlocking { info.getHuaweiInstallReferrerDetails() })
        assertEquals(ReferrerDetails("utm_source=store", 10, 20), runBlocking { info.getOneStoreInstallReferrerDetails() })
        // limit_ad_tracking 1 reads as true, beside the advertising_id value from the row.
        assertEquals(AdvertisingIdInfo("oaid-1", true), runBlocking { info.getHuaweiAdvertisingIdInfo() })
    }

    @Test
    fun googleInstallReferrerComesFromThePlayStoreService() {
        val component = ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService")
        val intent = Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(component)
        shadowOf(app.packageManager).apply {
            // The Play Store package is installed and its referrer service made resolvable for the
            // bind intent, so that binding it hands back playStore.
            installPackage(PackageInfo().apply { packageName = "com.android.vending"; versionCode = 80837300 })
            addServiceIfNotPresent(component)
            addIntentFilterForService(component, IntentFilter(intent.action))
        }
        val playStore = object : IGetInstallReferrerService.Stub() {
            // The library reads the referrer through c. The click and install-begin seconds, 100
            // and 200, come back as the two times in ReferrerDetails.
            override fun c(args: Bundle) = Bundle().apply {
                putString("install_referrer", "utm_source=play")
                putLong("referrer_click_timestamp_seconds", 100)
                putLong("install_begin_timestamp_seconds", 200)
            }
        }
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, playStore)
        assertEquals(
            ReferrerDetails("utm_source=play", 100, 200),
            result<ReferrerDetails> { Airbridge.deviceInfo.getGoogleInstallReferrerDetails(it) }.value
        )
    }

    @Test
    fun errorLogsAreKeptAndSentPerLevelAtTheNextStart() {
        AirbridgeLog.logger.error(RuntimeException("boom"), "first failure")
        AirbridgeLog.logger.critical(IllegalStateException("bad"), "critical failure")
        AirbridgeLog.logger.info("not kept")
        // Error and critical messages are kept as log rows while info is not, so two rows are
        // expected.
        await { rows("log") == 2 }
        restart()
        // At the next start the kept logs are sent in one batch kind per level, and their rows are
        // removed.
        await { server.logBatches.count { it.body.toString().contains("failure") } == 2 }
        assertEquals(setOf("error", "critical"), server.logBatches.map { it.kind }.toSet())
        assertEquals(0, rows("log"))

        restart { isErrorLogCollectionEnabled = false }
        AirbridgeLog.logger.error(RuntimeException("boom"), "not collected")
        // With isErrorLogCollectionEnabled false, an error is neither stored nor sent; the pause
        // gives either one time to happen.
        Thread.sleep(300)
        assertEquals(0, rows("log"))
        assertFalse(server.logBatches.any { it.body.toString().contains("not collected") })
    }
}
