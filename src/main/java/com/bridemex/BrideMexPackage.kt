/*
 * Exposes to React Native no native modules and one view manager. Each call to createViewManagers
 * builds a new BrideMexViewManager instance.
 */
package com.bridemex

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class BrideMexPackage : ReactPackage {

  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
      emptyList()

  override fun createViewManagers(reactContext: ReactApplicationContext):
      List<ViewManager<*, *>> =
      listOf(BrideMexViewManager())
}
