/*
 * Holds mutable stroke color, width and alpha, defaulting to opaque black, width 8.
 */
package com.bellezo.sketchview.widget

import android.graphics.Color

data class PaintOptions(
    var color: Int = Color.BLACK,
    var strokeWidth: Float = 8f,
    var alpha: Int = 255
)
