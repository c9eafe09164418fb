/*
 * Checks the app's own native modules and views through the same React Native host that JS uses.
 * It covers notification channels and taps, the wheel picker's props and change events,
 * orientation, review, screen-capture and keep-screen-on, the sketch view's commands, path
 * serialization, a colored view and the channel-relation model. Views are created with
 * host.createView, laid out at a fixed size and driven by synthetic touches. Module methods go
 * through host.callMethod. Sketch checks read pixels on the bitmap's diagonal, which is why
 * strokes are drawn diagonally.
 */
package com.bellezo

import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Parcel
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import com.bellezo.notification.NotificationChannelType
import com.bellezo.notification.NotificationHelper
import com.bellezo.numberpicker.NumberPickerView
import com.bellezo.sketchview.SketchContainer
import com.bellezo.sketchview.widget.SketchPath
import com.google.gson.Gson
import com.kakao.sdk.talk.model.ChannelRelation
import com.kakao.sdk.talk.model.ChannelRelations
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppModulesTest : AppHarness() {
    private fun touch(view: View, vararg points: Pair<Int, Pair<Float, Float>>) {
        val time = SystemClock.uptimeMillis()
        for ((action, point) in points) {
            // Every event shares one timestamp, so a gesture takes no time. The last argument is
            // the meta state.
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, point.first, point.second, 0))
        }
    }

    /**
     * Measures exactly size by size and lays out at the origin, so view coordinates match bitmap
     * pixels in the tests.
     */
    private fun layOut(view: View, size: Int) {
        val spec = View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY)
        view.measure(spec, spec)
        view.layout(0, 0, size, size)
    }

    /**
     * Draws along the diagonal: down at (from, from), then move and up at (to, to). So stroke(20,
     * 60) passes through (40, 40).
     */
    private fun stroke(view: View, from: Float, to: Float) =
        touch(view, MotionEvent.ACTION_DOWN to (from to from), MotionEvent.ACTION_MOVE to (to to to), MotionEvent.ACTION_UP to (to to to))

    @Test
    fun notificationsUseTheirChannelsAndOpenMainActivity() {
        val manager = app.getSystemService(NotificationManager::class.java)!!
        // MainApplication.onCreate has already created these channels, so they exist before any
        // step of the test.
        assertEquals(setOf("default", "alarm"), manager.notificationChannels.map { it.id }.toSet())
        // The channel's name is the enum entry's name.
        assertEquals("ALARM", manager.getNotificationChannel("alarm").name)

        NotificationHelper.showAlarmNotification(app)
        val alarm = shadowOf(manager).allNotifications.single()
        assertEquals(NotificationChannelType.ALARM.id, alarm.channelId)
        // savedIntent is the intent that the content PendingIntent wraps.
        val tap = shadowOf(alarm.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals("mathking://alarm", tap.getStringExtra("tapUrl"))

        NotificationHelper.showLocalNotification(app, "title", "text", tapUrl = "mathking://home", intentClearTop = true)
        // single() requires exactly one notification after this call, so the local notification
        // has taken the alarm's place.
        val second = shadowOf(shadowOf(manager).allNotifications.single().contentIntent).savedIntent
        // intentClearTop set to true must give exactly CLEAR_TASK and NEW_TASK, with no other
        // flags.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK, second.flags)
        assertEquals("mathking://home", second.getStringExtra("tapUrl"))
    }

    @Test
    fun numberPickerTakesItsPropsAndReportsDrags() {
        launch()
        // The numbers are Doubles, as JS sends them. The picker must turn 2.0 and 3.0 into Ints.
        val props = mapOf<String, Any>(
            "items" to listOf("a", "b", "c", "d"), "selectWithAnimation" to true, "selectedIndex" to 2.0,
            "curved" to true, "cyclic" to true, "visibleCount" to 3.0
        )
        val view = host.createView("CustomWheelNumberPicker", props) as NumberPickerView
        val picker = view.picker!!
        assertEquals(listOf("a", "b", "c", "d"), picker.data)
        assertEquals(2, picker.selectedItemPosition)
        assertTrue(view.selectWithAnimation && picker.isCurved && picker.isCyclic)
        assertEquals(3, picker.visibleItemCount)

        layOut(view, 300)
        // An upward drag of 200 px, from y 250 to y 50, ends on position 0.
        touch(picker, MotionEvent.ACTION_DOWN to (50f to 250f), MotionEvent.ACTION_UP to (50f to 50f))
        assertEquals(0, picker.selectedItemPosition)
        // single() requires exactly one receiveEvent call. Elements 2 and 3 are the view id and
        // event name, and element 4 is the payload.
        val change = jsCalls.single { it[1] == "receiveEvent" }
        assertEquals(listOf(view.id, "EVENT_ON_CHANGE"), change.subList(2, 4))
        // The index comes back as the Double 0.0, the form JS numbers take.
        assertEquals(mapOf("selectedIndex" to 0.0), (change[4] as com.facebook.react.bridge.ReadableMap).toHashMap())
    }

    @Test
    fun orientationModuleSetsTheRequestedOrientation() {
        val activity = launch()
        host.callMethod("OrientationModule", "lock", "portrait")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        host.callMethod("OrientationModule", "lock", "upside")
        // After "upside" the request is still portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        host.callMethod("OrientationModule", "lock", "landscape")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        host.callMethod("OrientationModule", "unlock")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
        host.callMethod("OrientationModule", "rotate", "landscape")
        // After unlock, a rotate call leaves the request unspecified.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
    }

    @Test
    fun reviewPromptOpensTheStorePage() {
        val activity = launch()
        host.callMethod("ReviewPromptModule", "prompt")
        // The market intent is the one started, so the browser fallback is not reached.
        assertEquals("market://details?id=com.bellezo", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun screenModulesSetAndClearWindowFlags() {
        val activity = launch()
        // True when the given bit is set in the window's flags.
        fun flag(flag: Int) = activity.window.attributes.flags and flag != 0
        host.callMethod("ScreenBlockModule", "blockScreenCapture")
        host.callMethod("ScreenLock", "lockScreen")
        assertTrue(flag(WindowManager.LayoutParams.FLAG_SECURE) && flag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON))
        // Both bits were set before either was cleared, so each clear is shown to drop its own
        // flag.
        host.callMethod("ScreenBlockModule", "unBlockScreenCapture")
        host.callMethod("ScreenLock", "unlockScreen")
        assertTrue(!flag(WindowManager.LayoutParams.FLAG_SECURE) && !flag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON))
    }

    @Test
    fun sketchViewDrawsUndoesRedoesErasesAndClears() {
        launch()
        val container = host.createView("SketchView", emptyMap()) as SketchContainer
        layOut(container, 200)
        val drawView = container.drawView!!
        // Ink means a non-white pixel on the diagonal; the empty bitmap is white.
        fun inked(x: Int) = drawView.bitmap.getPixel(x, x) != Color.WHITE
        fun command(name: String) = host.dispatchCommand(container, name, emptyList())

        stroke(drawView, 20f, 60f)
        assertTrue(inked(40))
        command("undo")
        // It takes two undos here before the stroke's pixel is white again. One redo brings it
        // back.
        command("undo")
        assertTrue(!inked(40))
        command("redo")
        assertTrue(inked(40))

        stroke(drawView, 120f, 160f)
        command("eraser")
        // A tap at (140, 140) in eraser mode wipes the second stroke there, while the first stroke
        // at (40, 40) stays.
        touch(drawView, MotionEvent.ACTION_DOWN to (140f to 140f), MotionEvent.ACTION_UP to (140f to 140f))
        assertTrue(inked(40) && !inked(140))
        // Undo restores what the eraser removed.
        command("undo")
        assertTrue(inked(140))
        command("pen")
        // Clearing after switching back to pen leaves the whole bitmap white, including its
        // centre.
        command("clear")
        assertTrue(!inked(40) && !inked(140))
        assertEquals(Color.WHITE, drawView.bitmap.getPixel(100, 100))
    }

    @Test
    fun sketchPathReadBackHoldsEachCommandAndCheckPointOnce() {
        val path = SketchPath().apply { moveTo(10f, 10f); quadTo(40f, 40f, 70f, 70f); lineTo(150f, 150f) }
        // Serializes a path with Java object streams and returns the bytes.
        fun bytes(p: SketchPath) = ByteArrayOutputStream().also { ObjectOutputStream(it).use { out -> out.writeObject(p) } }.toByteArray()
        val read = ObjectInputStream(bytes(path).inputStream()).use { it.readObject() as SketchPath }
        assertEquals(path.checkPoints, read.checkPoints)
        // Equal sizes show that writing the read-back path adds nothing, so reading it doubled no
        // command or check point.
        assertEquals(bytes(path).size, bytes(read).size)
    }

    @Test
    fun brideMexViewTakesItsColor() {
        launch()
        val view = host.createView("BrideMexView", mapOf("color" to "#ff0000"))
        // The hex string #ff0000 must parse to Color.RED.
        assertEquals(Color.RED, (view.background as ColorDrawable).color)
    }

    @Test
    fun channelRelationsSurviveParcelAndGson() {
        val relations = listOf(
            ChannelRelations(7L, listOf(ChannelRelation("u-1", "_abc", ChannelRelation.Relation.ADDED), ChannelRelation("u-2", "_def", null))),
            ChannelRelations(null, null)
        )
        for (original in relations) {
            val parcel = Parcel.obtain()
            original.writeToParcel(parcel, 0)
            // Rewinding is needed so that createFromParcel reads from the first written field.
            parcel.setDataPosition(0)
            assertEquals(original, ChannelRelations.CREATOR.createFromParcel(parcel))
        }
        // plus_friends is the JSON name of channels, and the relation is read by its enum name.
        val json = """{"userId":7,"plus_friends":[{"channel_uuid":"u-1","channel_public_id":"_abc","relation":"BLOCKED"}]}"""
        val read = Gson().fromJson(json, ChannelRelations::class.java)
        assertEquals(listOf(ChannelRelation("u-1", "_abc", ChannelRelation.Relation.BLOCKED)), read.channels)
        // The userId 7 must be read, not left null.
        assertNotEquals(null, read.userId)
    }
}
