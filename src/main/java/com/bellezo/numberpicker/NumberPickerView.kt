/*
 * Inflates the wheel layout into itself and fills it with 0 through 59 until an items prop
 * arrives. On every selection, it sends the position to JS as "selectedIndex" under
 * EVENT_ON_CHANGE, targeted by this view's id.
 */
package com.bellezo.numberpicker

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.core.view.children
import com.aigestudio.wheelpicker.WheelPicker
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.bellezo.R

class NumberPickerView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {
    var selectWithAnimation = false

    /**
     * Looked up on each access, so it is null if the layout's first child is not a WheelPicker.
     */
    val picker: WheelPicker?
        get() = children.firstOrNull() as? WheelPicker

    init {
        LayoutInflater.from(context).inflate(R.layout.numberpicker, this, true)
        picker?.let {
            val data = MutableList(60, init = { it })
            it.setData(data)
            it.setOnItemSelectedListener { _, _, position ->
                if (context is ReactContext) {
                    context.getJSModule(RCTEventEmitter::class.java).apply {
                        receiveEvent(this@NumberPickerView.id, NumberPickerManager.EVENT_ON_CHANGE, Arguments.createMap().apply {
                            putInt("selectedIndex", position)
                        })
                    }
                }
            }
        }
    }
}
