/*
 * Exposes one JavaScript-callable method, prompt, which hands the current activity to
 * StoreNavigator.navigateStore.
 */
package com.bellezo.review

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.bellezo.store.StoreNavigator

class ReviewPromptModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    override fun getName() = "ReviewPromptModule"

    override fun getConstants(): MutableMap<String, Any> = mutableMapOf()

    @ReactMethod
    fun prompt() {
        // currentActivity is null when no activity is attached; it is passed on as it is, without
        // a check here.
        StoreNavigator.navigateStore(currentActivity)
    }
}
