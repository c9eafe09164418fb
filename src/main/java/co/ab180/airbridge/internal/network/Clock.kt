/*
 * Gives the current wall-clock time for stamping events.
 */
package co.ab180.airbridge.internal.network

internal object Clock {
    /** Milliseconds since the epoch. */
    fun now() = System.currentTimeMillis()
}
