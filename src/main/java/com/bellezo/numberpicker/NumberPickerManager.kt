/*
 * Exposes NumberPickerView to React Native as "CustomWheelNumberPicker" and forwards each JS prop
 * to the inner WheelPicker. Every setter goes through view.picker, so a prop is ignored whenever
 * that getter returns null. Selections travel back as EVENT_ON_CHANGE, which the exported
 * constants bind to the JS onChange prop.
 */
package com.bellezo.numberpicker

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.common.MapBuilder
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

class NumberPickerManager : SimpleViewManager<NumberPickerView>() {
    override fun getName(): String = "CustomWheelNumberPicker"

    override fun createViewInstance(reactContext: ThemedReactContext): NumberPickerView =
            NumberPickerView(reactContext)

    @ReactProp(name = "selectedIndex")
    fun setSelectedIndex(view: NumberPickerView, index: Int) {
        // Whether the wheel animates depends on the value selectWithAnimation holds on the view at
        // this moment, which is false until that prop is set.
        view.picker?.setSelectedItemPosition(index, view.selectWithAnimation)
    }

    @ReactProp(name = "selectWithAnimation")
    fun setSelectWithAnimation(view: NumberPickerView, selectWithAnimation: Boolean) {
        view.selectWithAnimation = selectWithAnimation
    }

    @ReactProp(name = "items")
    fun setItems(view: NumberPickerView, value: ReadableArray) {
        // Replaces the wheel's items with the converted JS values. JS numbers arrive as Double.
        view.picker?.data = value.toArrayList()
    }

    @ReactProp(name = "curved")
    fun setCurved(view: NumberPickerView, curved: Boolean = true) {
        view.picker?.setCurved(curved)
    }

    @ReactProp(name = "cyclic")
    fun setCyclic(view: NumberPickerView, cyclic: Boolean = true) {
        view.picker?.setCyclic(cyclic)
    }

    @ReactProp(name = "visibleCount")
    fun setVisibleCount(view: NumberPickerView, count: Int = 5) {
        view.picker?.setVisibleItemCount(count)
    }

    override fun receiveCommand(root: NumberPickerView, commandId: Int, args: ReadableArray?) {}

    override fun getCommandsMap(): MutableMap<String, Int> = mutableMapOf()

    /**
     * Registers the event as bubbling, so receiveEvent calls in NumberPickerView reach the JS
     * handler named onChange.
     */
    override fun getExportedCustomBubblingEventTypeConstants(): Map<String, Any> =
            mapOf(EVENT_ON_CHANGE to MapBuilder.of("phasedRegistrationNames", MapBuilder.of("bubbled", "onChange")))

    companion object {
        const val EVENT_ON_CHANGE = "EVENT_ON_CHANGE"
    }
}
