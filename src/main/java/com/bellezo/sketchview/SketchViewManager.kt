/*
 * Exposes SketchContainer to React Native as the native view "SketchView" and turns named
 * JavaScript commands into DrawView calls. getCommandsMap gives each command name an integer id,
 * and receiveCommand switches on that id for the view it is given.
 */
package com.bellezo.sketchview

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext

class SketchViewManager : SimpleViewManager<SketchContainer>() {
    override fun getName() = "SketchView"

    override fun createViewInstance(reactContext: ThemedReactContext) = SketchContainer(reactContext)

    companion object Commands {
        private const val CLEAR = 1
        private const val UNDO = 2
        private const val REDO = 3
        private const val OPEN = 4
        private const val CLOSE = 5
        private const val ERASER = 6
        private const val PEN = 7
    }

    /**
     * JavaScript sends these ids, so changing a number here changes which branch a command name
     * reaches.
     */
    override fun getCommandsMap(): MutableMap<String, Int> {
        return mutableMapOf(
          "clear" to CLEAR,
          "undo" to UNDO,
          "redo" to REDO,
          "open" to OPEN,
          "close" to CLOSE,
          "eraser" to ERASER,
          "pen" to PEN,
        )
    }

    /**
     * args are never read, and every call goes through drawView, so nothing happens when the
     * container has no DrawView.
     */
    override fun receiveCommand(root: SketchContainer, commandId: Int, args: ReadableArray) {
        when (commandId) {
            CLEAR -> root.drawView?.clearCanvas()
            UNDO -> root.drawView?.undo()
            REDO -> root.drawView?.redo()
            // Eraser mode only changes how later touches are handled; strokes already drawn stay
            // until touched by the eraser.
            ERASER -> root.drawView?.isEraserOn = true
            PEN -> root.drawView?.isEraserOn = false
        }
    }
}
