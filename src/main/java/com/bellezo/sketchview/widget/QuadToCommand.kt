/*
 * Records one quadratic curve segment so it can be replayed onto an Android Path or written out as
 * text.
 */
package com.bellezo.sketchview.widget

import android.graphics.Path
import java.io.IOException
import java.io.Writer

class QuadToCommand(private val controlX: Float, private val controlY: Float, private val endX: Float, private val endY: Float) : PathCommand {

  override fun perform(path: Path) {
    path.quadTo(controlX, controlY, endX, endY)
  }

  @Throws(IOException::class)
  override fun perform(writer: Writer) {
    // Writes an SVG-style Q token; for example, control (1,2) and end (3,4) give "Q1.0,2.0
    // 3.0,4.0".
    writer.write("Q$controlX,$controlY $endX,$endY")
  }
}
