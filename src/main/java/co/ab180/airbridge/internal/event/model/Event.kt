/*
 * Defines the models that are queued and sent as one event. Gson serializes them by their property
 * names.
 */
package co.ab180.airbridge.internal.event.model

import co.ab180.airbridge.internal.model.data.DeviceSnapshot
import co.ab180.airbridge.internal.network.Clock
import java.util.UUID

/**
 * A queued event as it is stored and sent: the device, the session, the user, and the event's data
 * or the push token.
 */
data class Event(
    val device: DeviceSnapshot,
    val session: Session?,
    val user: User?,
    val eventData: EventData? = null,
    val pushToken: String? = null,
    val uuid: String = UUID.randomUUID().toString(),
    val createdAt: Long = Clock.now(),
    var requestedAt: Long? = null,
)

/**
 * firstInCategory is mutable and starts as false.
 */
data class Session(val id: String, val state: State, var firstInCategory: Boolean = false) {
    /** [value] is "foreground" or "background": where the app was when the event was made. */
    data class State(val value: String)
}

/**
 * Holds the user's identity and aliases as they were when the event was made.
 */
data class User(
    val id: String?,
    val email: String?,
    val phone: String?,
    val alias: Map<String, String>,
    val attributes: Map<String, Any?>,
)

/**
 * The app event's own fields, copied from the public Event.
 */
data class EventData(
    val category: String,
    val action: String?,
    val label: String?,
    val value: Number?,
    val semanticAttributes: Map<String, Any?>?,
    val customAttributes: Map<String, Any?>?,
)
