package com.bellezo.sketchview.widget

import android.graphics.Path
import android.graphics.Region
import java.io.IOException
import java.io.ObjectInputStream
import java.io.Serializable
import java.util.LinkedList

class SketchPath: Path(), Serializable {

  private val commands = LinkedList<PathCommand>()

  companion object {
    // Shared by every SketchPath. Both regions are clipped to it, so parts outside it never count
    // as intersecting.
    var clip = Region()
  }

  // Rebuilds the native path from the recorded commands after deserialization.
  @Throws(IOException::class, ClassNotFoundException::class)
  private fun readObject(inputStream: ObjectInputStream) {
    inputStream.defaultReadObject()
    // Iterates over a copy because perform calls back into the overridden lineTo, moveTo and
    // quadTo, which append to commands and checkPoints during the loop. The stored commands are
    // cleared first and the stored checkpoints put back after, so each stands once.
    val listCopy = commands.toList()
    val storedCheckPoints = checkPoints.toList()
    commands.clear()
    for (command in listCopy) {
      command.perform(this)
    }
    checkPoints.clear()
    checkPoints.addAll(storedCheckPoints)
  }

  val checkPoints = mutableListOf<Pair<Float, Float>>()

  private fun squaredDistance(x1: Float, y1: Float, x2: Float, y2: Float): Float {
    val dx = x1 - x2
    val dy = y1 - y2
    return dx * dx + dy * dy
  }

  private fun intersectsCircle(x: Float, y: Float, r: Float): Boolean {
    val oldRegion = Region()
    oldRegion.setPath(this, clip)

    val circlePath = Path()
    circlePath.addCircle(x, y, r, Path.Direction.CW)
    val circleRegion = Region()
    circleRegion.setPath(circlePath, clip)

    // quickReject cheaply rules out regions whose bounds are disjoint before the full
    // intersection.
    return if (oldRegion.quickReject(circleRegion)) {
      false
    } else {
      oldRegion.op(circleRegion, Region.Op.INTERSECT)
    }
  }

  fun addCheckPointIfNeeded(x: Float, y: Float, force: Boolean = false) {
    if (checkPoints.isEmpty()) {
      checkPoints.add(Pair(x, y))
    } else {
      val lastX = checkPoints.last().first
      val lastY = checkPoints.last().second
      val distance = squaredDistance(lastX, lastY, x, y)
      // Points closer than squared distance 750 (about 27 px) are dropped unless forced.
      if (distance < 750f && !force) {
        return
      }

      if (distance >= 1500f) {
        // Squared 1500 to 8887 gives 0, so one midpoint is added. Squared 20000 gives 2, adding
        // points at (x + 2*lastX)/3 and (2*x + lastX)/3.
        val intersections = (distance / 8888f).toInt()
        if (intersections > 0) {
          for (i in 1..intersections) {
            checkPoints.add(
                Pair(
                    (i * x + (intersections - i + 1) * lastX) / (intersections + 1),
                    (i * y + (intersections - i + 1) * lastY) / (intersections + 1)
                )
            )
          }
        } else {
          checkPoints.add(Pair((lastX + x) / 2, (lastY + y) / 2))
        }
      }
      checkPoints.add(Pair(x, y))
    }
  }

  fun isIntersected(x: Float, y: Float, r: Float): Boolean {
    // The region test runs only for non-empty paths with over 10 checkpoints; otherwise every
    // checkpoint is scanned.
    if (!isEmpty() && checkPoints.size > 10 && !intersectsCircle(x, y, r)) return false
    // Test the circle against every checkpoint.
    val squaredR = r * r
    for ((x1, y1) in checkPoints) {
      if (squaredDistance(x, y, x1, y1) <= squaredR) {
        return true
      }
    }
    return false
  }

  override fun lineTo(x: Float, y: Float) {
    addCheckPointIfNeeded(x, y)
    commands.add(LineToCommand(x, y))
    super.lineTo(x, y)
  }

  override fun moveTo(x: Float, y: Float) {
    addCheckPointIfNeeded(x, y)
    commands.add(MoveToCommand(x, y))
    super.moveTo(x, y)
  }

  override fun quadTo(x1: Float, y1: Float, x2: Float, y2: Float) {
    addCheckPointIfNeeded(x1, y1)
    commands.add(QuadToCommand(x1, y1, x2, y2))
    super.quadTo(x1, y1, x2, y2)
  }

  override fun reset() {
    commands.clear()
    checkPoints.clear()
    super.reset()
  }
}
