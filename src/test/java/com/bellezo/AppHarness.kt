/*
 * Gives every test a freshly started app, a shared local tracking server and ways to read what the
 * library stored and sent. Robolectric starts the app for each test. A test may then launch
 * MainActivity or restart the library, drive the main looper with await until a condition holds,
 * and check server events, JS calls, the stored user or database rows. tearDown undoes the
 * library's process-wide start and empties the server, so no test sees another test's events or
 * state.
 */
package com.bellezo

import android.content.Intent
import android.os.Looper
import co.ab180.airbridge.Airbridge
import co.ab180.airbridge.AirbridgeCallback
import co.ab180.airbridge.AirbridgeConfig
import co.ab180.airbridge.internal.AirbridgeLog
import co.ab180.airbridge.internal.EventHandler
import co.ab180.airbridge.internal.EventTracker
import co.ab180.airbridge.internal.Reporter
import co.ab180.airbridge.internal.event.data.EventType
import co.ab180.airbridge.internal.scrapper.AdvertisingIdProvider
import co.ab180.airbridge.internal.storage.preference.AliasManager
import co.ab180.airbridge.internal.storage.database.DatabaseHelper
import com.facebook.react.ReactNativeHost
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import trackingserver.TrackingServer

/**
 * Every test runs with the app as it starts: Robolectric creates MainApplication (which starts the
 * tracking library) before each test, with the tracking-server stand-in already listening.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppHarness {
    companion object {
        /** The port of the setting co_ab180_airbridge_server_url. */
        const val PORT = 18080
        /**
         * The lazy start makes one server per JVM, shared by every test class. Each test empties
         * it in tearDown.
         */
        val server: TrackingServer by lazy { TrackingServer(PORT).start() }

        @BeforeClass
        @JvmStatic
        fun startServer() {
            // Reading the property is enough to start the server before the first test of the
            // class.
            server
        }

        /** Undoes the tracking library's process-wide start, as a new process would. */
        fun stopTrackingLibrary() {
            // getOrNull skips the coroutine teardown when the library was never started in this
            // process.
            GlobalContext.getOrNull()?.let { koin ->
                // A new process runs none of the old start's coroutines: an event still on its way
                // would otherwise make the old queue flush the same database beside the new one.
                listOf(koin.get<EventHandler>(), koin.get<EventTracker>(), koin.get<Reporter>()).forEach {
                    (it.javaClass.getDeclaredField("scope").apply { isAccessible = true }.get(it) as CoroutineScope).cancel()
                }
            }
            stopKoin()
            // Setting both static flags back to false lets a later Airbridge.init find them as a
            // fresh process would.
            listOf("initialized", "trackingStarted").forEach {
                (Airbridge::class.java.getDeclaredField(it).apply { isAccessible = true }.get(null) as AtomicBoolean).set(false)
            }
            (AirbridgeLog.Logger::class.java.getDeclaredField("appenders").apply { isAccessible = true }
                .get(AirbridgeLog.logger) as MutableList<*>).clear()
        }
    }

    /**
     * The application Robolectric created for the current test.
     */
    val app: MainApplication get() = RuntimeEnvironment.getApplication() as MainApplication
    val host: ReactNativeHost get() = app.reactNativeHost
    val jsCalls get() = host.reactContext.jsCalls

    @After
    fun tearDown() {
        stopTrackingLibrary()
        server.clear()
    }

    fun launch(intent: Intent = Intent(Intent.ACTION_MAIN)): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    /** Runs the main looper until [condition] holds; fails after [timeoutMs]. */
    fun await(timeoutMs: Long = 10000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Idling first runs the work posted to the main thread, which many library and bridge
            // callbacks need before the condition can change.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
            Thread.sleep(20)
        }
    }

    internal val aliasManager get() = GlobalContext.get().get<AliasManager>()

    /** A new start of the tracking library in this process, as after the app's restart. */
    fun restart(configure: AirbridgeConfig.() -> Unit = {}) {
        stopTrackingLibrary()
        // Uses the app's own name and token. The configure block can change the config before
        // init.
        Airbridge.init(app, AirbridgeConfig(MainApplication.APP_NAME, MainApplication.APP_TOKEN).apply(configure))
    }

    /** The bodies of the events of [type] from this device that reached the server. */
    fun received(type: EventType): List<JsonObject> {
        val uuid = GlobalContext.get().get<AdvertisingIdProvider>().getUuid()
        // Matching the current device uuid keeps out events sent under any other device id. kind
        // holds the event type code as a string.
        return server.events.filter { it.kind == type.code.toString() && it.body.at("device.uuid")?.asString == uuid }.map { it.body }
    }

    fun tracked(category: String) = received(EventType.EVENT).filter { it.at("eventData.category")?.asString == category }

    /**
     * at("eventData.category") reads eventData, then category. A missing key or a step that is not
     * an object gives null.
     */
    fun JsonObject.at(path: String): JsonElement? =
        path.split(".").fold(this as JsonElement?) { element, key -> (element as? JsonObject)?.get(key) }

    /** Records what the library hands a callback. */
    class Result<T> : AirbridgeCallback<T> {
        /**
         * Volatile because await reads these on the test thread while the library may write them
         * from another thread.
         */
        @Volatile var value: T? = null
        @Volatile var failure: Throwable? = null
        @Volatile var done = false

        override fun onSuccess(result: T?) {
            value = result
        }

        override fun onFailure(throwable: Throwable) {
            // A failure also ends the wait. onSuccess alone does not set done.
            failure = throwable
            done = true
        }

        override fun onComplete() {
            done = true
        }
    }

    /**
     * Returns once onComplete or onFailure has run. A call that never reports fails after await's
     * timeout.
     */
    fun <T> result(call: (AirbridgeCallback<T>) -> Unit) = Result<T>().also { call(it); await { it.done } }

    /**
     * Counts every row of the table; use closes the cursor afterwards.
     */
    fun rows(table: String) = GlobalContext.get().get<DatabaseHelper>().readableDatabase.rawQuery("SELECT * FROM $table", null).use { it.count }
}
