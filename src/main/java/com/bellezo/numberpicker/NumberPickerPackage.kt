/*
 * Adds NumberPickerManager as this package's only view manager and creates no native modules. The
 * app must list this package for the component to exist in JS.
 */
package com.bellezo.numberpicker

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class NumberPickerPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<NativeModule> = mutableListOf()
    override fun createViewManagers(reactContext: ReactApplicationContext): MutableList<ViewManager<*, *>> = mutableListOf(NumberPickerManager())
}
