/*
 * Maps android.util.Log priorities to the labels used in log paths and batches. ASSERT is labeled
 * "critical".
 */
package co.ab180.airbridge.internal.model.data

import android.util.Log

/**
 * The android.util.Log priorities with the label that log entries and batches carry.
 */
internal enum class LogPriority(val priority: Int, val label: String) {
    VERBOSE(Log.VERBOSE, "verbose"),
    DEBUG(Log.DEBUG, "debug"),
    INFO(Log.INFO, "info"),
    WARN(Log.WARN, "warn"),
    ERROR(Log.ERROR, "error"),
    CRITICAL(Log.ASSERT, "critical");

    companion object {
        /**
         * Only the six Log priorities from VERBOSE (2) to ASSERT (7) are listed. For any other
         * value, such as 0, first throws NoSuchElementException.
         */
        fun of(priority: Int) = values().first { it.priority == priority }
    }
}
