/*
 * Line segment that replays onto a Path or writes itself in SVG path letters, e.g. "L10.0,20.0".
 */
package com.bellezo.sketchview.widget

import android.graphics.Path
import java.io.Writer

class LineToCommand(val x: Float, val y: Float) : PathCommand {
  override fun perform(path: Path) {
    path.lineTo(x, y)
  }

  override fun perform(writer: Writer) {
    writer.write("L$x,$y")
  }
}
