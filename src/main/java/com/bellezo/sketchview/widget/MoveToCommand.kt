/*
 * Pen move that replays onto a Path or writes itself in SVG path letters, e.g. "M10.0,20.0".
 */
package com.bellezo.sketchview.widget

import android.graphics.Path
import java.io.Writer

class MoveToCommand(val x: Float, val y: Float) : PathCommand {
  override fun perform(path: Path) {
    path.moveTo(x, y)
  }

  override fun perform(writer: Writer) {
    writer.write("M$x,$y")
  }
}
