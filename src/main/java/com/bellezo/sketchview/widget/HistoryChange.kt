/*
 * One undoable step: the paths it touched, and whether drawing added them (true) or erasing
 * removed them (false).
 */
package com.bellezo.sketchview.widget

data class HistoryChange(val datas: List<PathData>, val isAdded: Boolean) {
    companion object {
        fun drawPath(data: PathData) = HistoryChange(listOf(data), true)
        fun erasePaths(datas: List<PathData>) = HistoryChange(datas, false)
    }
}
