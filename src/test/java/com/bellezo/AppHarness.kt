package com.bellezo

import android.content.Intent
import android.os.Looper
import co.ab180.airbridge.Airbridge
import co.ab180.airbridge.internal.AirbridgeLog
import co.ab180.airbridge.internal.EventHandler
import co.ab180.airbridge.internal.storage.database.DatabaseHelper
import com.facebook.react.ReactNativeHost
import java.util.concurrent.atomic.AtomicBoolean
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
        val server: TrackingServer by lazy { TrackingServer(PORT).start() }

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server
        }

        /** Undoes the tracking library's process-wide start, as a new process would. */
        fun stopTrackingLibrary() {
            GlobalContext.getOrNull()?.get<EventHandler>()?.cancel()
            stopKoin()
            listOf("initialized", "trackingStarted").forEach {
                (Airbridge::class.java.getDeclaredField(it).apply { isAccessible = true }.get(null) as AtomicBoolean).set(false)
            }
            (AirbridgeLog.Logger::class.java.getDeclaredField("appenders").apply { isAccessible = true }
                .get(AirbridgeLog.logger) as MutableList<*>).clear()
        }
    }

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
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
            Thread.sleep(20)
        }
    }

    /** The events of [kind] (an EventType code) that reached the server. */
    fun received(kind: Int) = server.events.filter { it.kind == kind.toString() }

    fun rows(table: String) = DatabaseHelper(app).readableDatabase.rawQuery("SELECT * FROM $table", null).use { it.count }
}
