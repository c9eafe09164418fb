/*
 * Hosts the inflated drawview layout and exposes its first child as a DrawView; new canvases start
 * with a 6 pixel stroke.
 */
package com.bellezo.sketchview

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.core.view.children
import com.bellezo.R
import com.bellezo.sketchview.widget.DrawView

class SketchContainer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
  FrameLayout(context, attrs) {

  /**
   * Null when there is no child or the first child is not a DrawView, so callers use safe calls.
   */
  val drawView get() = children.firstOrNull() as? DrawView

  init {
    LayoutInflater.from(context).inflate(R.layout.drawview, this, true)
    drawView?.setStrokeWidth(6f)
  }
}
