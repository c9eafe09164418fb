/*
 * Describes one event for the app to track. Only category is required, and every field stays
 * mutable after construction. DefaultEventTracker copies the fields into an EventData when the
 * event is tracked.
 */
package co.ab180.airbridge.event

/**
 * An event to track. The semantic name is sent as the action and the option as the label.
 */
class Event @JvmOverloads constructor(
    var category: String,
    var action: String? = null,
    var label: String? = null,
    var value: Number? = null,
    var semanticAttributes: Map<String, Any?>? = null,
    var customAttributes: Map<String, Any?>? = null,
) {
    @JvmOverloads
    constructor(
        category: StandardEventCategory,
        action: String? = null,
        label: String? = null,
        value: Number? = null,
        semanticAttributes: Map<String, Any?>? = null,
        customAttributes: Map<String, Any?>? = null,
    ) : this(category.category, action, label, value, semanticAttributes, customAttributes)
}
