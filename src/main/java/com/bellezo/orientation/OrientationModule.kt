/*
 * Native module "OrientationModule" that lets JS lock, unlock or briefly force screen orientation.
 * Each call sets requestedOrientation on the current activity and does nothing when there is none.
 */
package com.bellezo.orientation

import android.content.pm.ActivityInfo
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class OrientationModule(reactContext: ReactApplicationContext) :
        ReactContextBaseJavaModule(reactContext) {
    override fun getName(): String {
        return "OrientationModule"
    }

    private fun lockToOrientation(orientation: String) {
        // Only "portrait" and "landscape" act. Any other string leaves the orientation unchanged.
        when (orientation) {
            PORTRAIT -> currentActivity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            LANDSCAPE -> currentActivity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
    }

    @ReactMethod
    fun unlock() {
        currentActivity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }

    @ReactMethod
    fun lock(orientation: String) = lockToOrientation(orientation)

    @ReactMethod
    fun rotate(orientation: String) {
        lockToOrientation(orientation)
        unlock()
    }

    companion object {
            private const val LANDSCAPE = "landscape"
            private const val PORTRAIT = "portrait"
    }
}
