/*
 * Supplies a plain Android View under the name BrideMexView, whose only prop, color, sets its
 * background.
 */
package com.bridemex

import android.graphics.Color
import android.view.View
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

class BrideMexViewManager : SimpleViewManager<View>() {

  override fun getName(): String {
    return "BrideMexView"
  }

  override fun createViewInstance(reactContext: ThemedReactContext): View {
    return View(reactContext)
  }

  @ReactProp(name = "color")
  fun setColor(view: View, color: String) {
    // parseColor throws IllegalArgumentException for strings it cannot parse, such as unknown
    // color names.
    view.setBackgroundColor(Color.parseColor(color))
  }
}
