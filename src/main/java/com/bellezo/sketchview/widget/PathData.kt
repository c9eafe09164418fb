/*
 * Pairs a numeric id with a recorded sketch path and its paint settings.
 */
package com.bellezo.sketchview.widget

data class PathData(val id: Int, val path: SketchPath, val paintOptions: PaintOptions)
