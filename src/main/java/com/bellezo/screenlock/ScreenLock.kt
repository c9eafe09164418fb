/*
 * Lets JavaScript keep the current activity's screen awake: lockScreen adds FLAG_KEEP_SCREEN_ON to
 * the window and unlockScreen clears it. Both post the change to the UI thread and do nothing when
 * no activity is attached.
 */
package com.bellezo.screenlock

import android.view.WindowManager
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class ScreenLock(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    override fun getName() = "ScreenLock"

    /**
     * No constants are exported to JavaScript.
     */
    override fun getConstants(): MutableMap<String, Any> = mutableMapOf()

    @ReactMethod
    fun lockScreen(){
        currentActivity?.let { activity ->
            activity.runOnUiThread {
                activity.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
    }
    @ReactMethod
    fun unlockScreen(){
        currentActivity?.let { activity ->
            activity.runOnUiThread {
                currentActivity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
    }
}
