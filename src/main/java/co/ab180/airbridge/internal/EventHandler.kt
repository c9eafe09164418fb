/*
 * Defines the queue of built events that is sent to the server.
 */
package co.ab180.airbridge.internal

import co.ab180.airbridge.internal.event.data.EventType
import co.ab180.airbridge.internal.event.model.Event

/**
 * Keeps queued events and sends them to the server.
 */
interface EventHandler {
    suspend fun queue(type: EventType, event: Event)

    fun start()

    fun cancel()
}
