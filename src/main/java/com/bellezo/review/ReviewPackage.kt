/*
 * Registers one native module, ReviewPromptModule, with React Native and contributes no view
 * managers. Each call to createNativeModules builds a new module bound to the context it is given.
 */
package com.bellezo.review

import android.view.View
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ReactShadowNode
import com.facebook.react.uimanager.ViewManager

class ReviewPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext):  MutableList<NativeModule> = listOf(
      ReviewPromptModule(reactContext),
    ).toMutableList()

    override fun createViewManagers(reactContext: ReactApplicationContext) =
      mutableListOf<ViewManager<View, ReactShadowNode<*>>>()
}
