/*
 * Lets JavaScript turn FLAG_SECURE on and off for the current activity's window, which keeps the
 * window's content out of screenshots and off non-secure displays.
 */
package com.bellezo.screenblock

import android.view.WindowManager
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class ScreenBlockModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    @ReactMethod
    fun blockScreenCapture() {
        // Does nothing when no activity is attached; the flag change is posted to the UI thread
        // because React methods are called on a background thread.
        currentActivity?.let { activity ->
            activity.runOnUiThread {
                activity.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
            }
        }
    }
    @ReactMethod
    fun unBlockScreenCapture() {
        currentActivity?.let { activity ->
            activity.runOnUiThread {
                activity.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            }
        }
    }

    @ReactMethod
    fun checkScreenRecording() {

    }


    override fun getName(): String {
        return "ScreenBlockModule"
    }
}
