/*
 * The kinds of queued events, each with its own integer code.
 */
package co.ab180.airbridge.internal.event.data

/**
 * The kinds of queued events, by the code that is stored and sent.
 */
enum class EventType(val code: Int) {
    UNDEFINED(0),
    /** Tracking started. */
    OPEN(1),
    /** An event tracked by the app. */
    EVENT(2),
    PUSH_TOKEN(3);

    companion object {
        /**
         * An unknown code, such as 9, maps to UNDEFINED instead of throwing.
         */
        fun from(code: Int) = values().firstOrNull { it.code == code } ?: UNDEFINED
    }
}
