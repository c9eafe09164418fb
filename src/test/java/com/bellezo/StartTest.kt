/*
 * Launches the main activity under Robolectric and checks that it becomes the React context's
 * current activity, that exactly these native modules and view managers are registered, and that
 * an open event reaches the tracking server.
 */
package com.bellezo

import co.ab180.airbridge.internal.event.data.EventType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest : AppHarness() {
    @Test
    fun mainActivityStartsWithEveryPackageRegistered() {
        val activity = launch()
        assertSame(activity, host.reactContext.currentActivity)
        // The keys are each module's and manager's getName(), so a renamed, added or removed one
        // breaks this equality.
        assertEquals(
            setOf(
                "OrientationModule", "ReviewPromptModule", "ScreenBlockModule", "ScreenLock", "AirbridgeEvent",
                "AirbridgeDeeplink", "AirbridgeState", "AirbridgePlacement", "AirbridgeAttribution"
            ),
            host.nativeModules.keys
        )
        assertEquals(setOf("CustomWheelNumberPicker", "SketchView", "BrideMexView"), host.viewManagers.keys)
        await { received(EventType.OPEN).isNotEmpty() }
    }
}
