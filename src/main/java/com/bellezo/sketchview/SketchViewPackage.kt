/*
 * Registers SketchViewManager so React Native can create SketchView views; this package
 * contributes no native modules. Each call creates a new manager.
 */
package com.bellezo.sketchview

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class SketchViewPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<NativeModule> {
    return mutableListOf()
  }

  override fun createViewManagers(reactContext: ReactApplicationContext): MutableList<ViewManager<*, *>> {
    return mutableListOf(
      SketchViewManager()
    )
  }
}
