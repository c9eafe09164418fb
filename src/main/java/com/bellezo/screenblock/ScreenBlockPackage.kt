/*
 * Registers ScreenBlockModule with React Native and adds no view managers. Each
 * createNativeModules call builds a fresh module for the given context, and JavaScript reaches it
 * by the name the module returns from getName.
 */
package com.bellezo.screenblock

import android.view.View
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ReactShadowNode
import com.facebook.react.uimanager.ViewManager

class ScreenBlockPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<NativeModule> = listOf(
    ScreenBlockModule(reactContext),
  ).toMutableList()

  override fun createViewManagers(reactContext: ReactApplicationContext) =
    mutableListOf<ViewManager<View, ReactShadowNode<*>>>()
}
