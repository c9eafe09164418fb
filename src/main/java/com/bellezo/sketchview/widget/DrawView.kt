/*
 * Touch-driven drawing canvas that keeps finished strokes in an id-keyed map and records every
 * draw or erase as a HistoryChange for undo and redo. onTouchEvent routes down, move and up to
 * startStroke, continueStroke and endStroke, which either build currentPath or, in eraser mode,
 * remove strokes under the finger. Entries up to historyIndex are applied, later ones can be
 * redone, and any new change discards them.
 */
package com.bellezo.sketchview.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Region
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.graphics.ColorUtils

class DrawView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
  View(context, attrs, defStyleAttr) {

  companion object {
    /**
     * The counter lives in the companion, so stroke ids are unique across every DrawView in the
     * process, not per view.
     */
    private var nextPathId = 0
    private fun nextId() = nextPathId++
  }

  private var touchX = 0F
  private var touchY = 0F
  private var downX = 0F
  private var downY = 0F

  private var capturing = false

  private var autoRedraw = false
  private var touching = false

  /**
   * Insertion order is draw order, so later strokes paint over earlier ones; undoing an erase
   * re-inserts those paths at the end.
   */
  private var paths = LinkedHashMap<Int, PathData>()
  private var history: MutableList<HistoryChange> = mutableListOf()
  /**
   * Index of the last applied history entry; 0 means only the placeholder from resetHistory is
   * applied.
   */
  private var historyIndex: Int = 0

  private var currentPath = SketchPath()
  private var currentStyle = PaintOptions()

  private var paint = Paint().apply {
    color = currentStyle.color
    style = Paint.Style.STROKE
    strokeJoin = Paint.Join.ROUND
    strokeCap = Paint.Cap.ROUND
    strokeWidth = currentStyle.strokeWidth
    isAntiAlias = true
  }

  private val cursorPaint = Paint().apply {
    color = Color.parseColor("#9AA7B8")
    style = Paint.Style.STROKE
    strokeWidth = 2f
    isAntiAlias = true
  }

  /**
   * 16 dp in pixels, e.g. 32 px at density 2.
   */
  val eraserRadius = 16f * resources.displayMetrics.density

  var isEraserOn = false

  init {
    resetHistory()
  }

  private fun startStroke(x: Float, y: Float) {
    touching = true
    touchX = x
    touchY = y
    // A press in eraser mode erases at once and leaves currentPath untouched.
    if (isEraserOn) {
      eraseAt(x, y)
    } else {
      currentPath.reset()
      currentPath.moveTo(x, y)
    }
  }

  private fun continueStroke(x: Float, y: Float) {
    if (isEraserOn) {
      eraseAt(x, y)
    } else {
      // touchX and touchY still hold the previous point here: it is the control point.
      currentPath.quadTo(touchX, touchY, (x + touchX) / 2, (y + touchY) / 2)
    }
    // Saved only after the curve, so the next move uses this point as its control point; e.g. from
    // (10,10), a move to (20,30) ends the curve at (15,20).
    touchX = x
    touchY = y
  }

  private fun endStroke() {
    touching = false
    if (isEraserOn) return

    currentPath.addCheckPointIfNeeded(touchX, touchY, true)
    // Closes the gap from the last midpoint to the final finger position.
    currentPath.lineTo(touchX, touchY)

    // If the path would be a single point (0 pixels),
    // just make a slight change to it to make it drawable
    if (downX == touchX && downY == touchY) {
      // A tap at (50,50) traces (50,52), (51,52) and (51,50).
      currentPath.lineTo(touchX, touchY + 2)
      currentPath.lineTo(touchX + 1, touchY + 2)
      currentPath.lineTo(touchX + 1, touchY)
    }

    // Drops redoable entries: with 5 entries and historyIndex 2, entries 3 and 4 go, and the new
    // change becomes index 3.
    while (history.size > historyIndex + 1)
      history.removeLast()

    val path = PathData(nextId(), currentPath, currentStyle)
    history.add(HistoryChange.drawPath(path))
    historyIndex++

    paths[path.id] = path

    // Create fresh path and style objects
    currentPath = SketchPath()
    // Copies color, width and alpha, so the next stroke starts with the same settings in a
    // separate object.
    currentStyle = PaintOptions(currentStyle.color, currentStyle.strokeWidth, currentStyle.alpha)
  }

  /**
   * Only color and width are set; alpha travels inside color, as setColor stores it.
   */
  private fun applyPaintOptions(o: PaintOptions) {
    paint.color = o.color
    paint.strokeWidth = o.strokeWidth
  }

  private fun eraseAt(x: Float, y: Float) {
    // Matches are collected first and removed afterwards, because removing from the map while
    // iterating over it would throw.
    val removed = mutableListOf<PathData>()
    for ((_, data) in paths) {
      if (data.path.isIntersected(x, y, eraserRadius)) {
        removed.add(data)
      }
    }
    // Each event that hits a stroke records its own erase change, so one eraser drag can take
    // several undo steps.
    if (removed.isNotEmpty()) {
      removed.forEach { paths.remove(it.id) }
      while (history.size > historyIndex + 1)
        history.removeLast()
      history.add(HistoryChange.erasePaths(removed))
      historyIndex++
    }
  }

  private fun resetHistory() {
    history.apply {
      clear()
      // Placeholder entry with no paths, which keeps index 0 valid.
      add(HistoryChange(emptyList(), true))
    }
    historyIndex = 0
  }

  fun clearCanvas() {
    // History is wiped too, so a clear cannot be undone.
    currentPath.reset()
    paths.clear()
    resetHistory()

    invalidate()
  }

  val bitmap: Bitmap
    get() {
      // Sized to the view, so the view must be laid out; createBitmap rejects a zero width or
      // height.
      val b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
      val c = Canvas(b)
      c.drawColor(Color.WHITE)
      capturing = true
      draw(c)
      capturing = false
      return b
    }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    // One Paint is shared, so its color and width are reset before every path.
    for ((_, pathData) in paths) {
      applyPaintOptions(pathData.paintOptions)
      canvas.drawPath(pathData.path, paint)
    }
    applyPaintOptions(currentStyle)
    canvas.drawPath(currentPath, paint)
    if (isEraserOn && touching) {
      canvas.drawCircle(touchX, touchY, eraserRadius, cursorPaint)
    }
  }

  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)
    SketchPath.clip = Region(0, 0, w, h)
  }

  @SuppressLint("ClickableViewAccessibility")
  override fun onTouchEvent(event: MotionEvent): Boolean {
    // These locals shadow the fields; the fields are updated inside the stroke methods.
    val touchX = event.x
    val touchY = event.y

    // Only down, move and up are handled, yet every event triggers a redraw and is consumed by
    // returning true.
    when (event.action) {
      MotionEvent.ACTION_DOWN -> {
        downX = touchX
        downY = touchY
        startStroke(touchX, touchY)
      }
      MotionEvent.ACTION_MOVE -> {
        continueStroke(touchX, touchY)
      }
      MotionEvent.ACTION_UP -> {
        endStroke()
      }
    }
    invalidate()
    return true
  }

  fun redo() {
    // No entry after historyIndex means there is nothing to redo; an added change puts its paths
    // back, an erase removes them again.
    val change = history.getOrNull(historyIndex + 1) ?: return
    if (!change.isAdded) {
      change.datas.forEach { paths.remove(it.id) }
    } else {
      change.datas.forEach { paths[it.id] = it }
    }
    historyIndex++

    invalidate()
  }

  fun setAlpha(alpha: Int) {
    // Turns a percentage into 0..255 with integer division, e.g. 50 gives 127; the color is then
    // stored again with that alpha.
    val a = alpha * 255 / 100
    currentStyle.alpha = a
    setColor(currentStyle.color)
  }

  fun setColor(color: Int) {
    // Any alpha in the passed color is replaced by currentStyle.alpha.
    currentStyle.color = ColorUtils.setAlphaComponent(color, currentStyle.alpha)
    if (autoRedraw) invalidate()
  }

  fun setStrokeWidth(strokeWidth: Float) {
    currentStyle.strokeWidth = strokeWidth
    if (autoRedraw) invalidate()
  }

  fun undo() {
    // Reverts the change at historyIndex: drawn paths are removed, and erased paths are put back.
    // The placeholder at index 0 is never undone, so a later redo reapplies the first change.
    if (historyIndex == 0) return
    val change = history.getOrNull(historyIndex) ?: return
    if (change.isAdded) {
      change.datas.forEach { paths.remove(it.id) }
    } else {
      change.datas.forEach { paths[it.id] = it }
    }
    historyIndex--

    invalidate()
  }
}
