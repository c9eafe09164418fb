/*
 * Registers the ScreenLock module with React Native under the name that module returns from
 * getName, and adds no view managers. A new module instance is created for each context passed in.
 */
package com.bellezo.screenlock

import android.view.View
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ReactShadowNode
import com.facebook.react.uimanager.ViewManager

class ScreenLockPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext):  MutableList<NativeModule> = listOf(
      ScreenLock(reactContext),
    ).toMutableList()

    override fun createViewManagers(reactContext: ReactApplicationContext) =
      mutableListOf<ViewManager<View, ReactShadowNode<*>>>()
}
