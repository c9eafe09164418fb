/*
 * Serializable path step that can be replayed onto an Android Path or written out as text.
 */
package com.bellezo.sketchview.widget

import android.graphics.Path
import java.io.Serializable
import java.io.Writer

interface PathCommand : Serializable {
  fun perform(path: Path)
  fun perform(writer: Writer)
}
