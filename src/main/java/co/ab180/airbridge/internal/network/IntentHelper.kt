/*
 * Tracks whether an Intent's link has been handled by using a boolean extra.
 */
package co.ab180.airbridge.internal.network

import android.content.Intent

/** Marks an Intent whose link was handled, so it is not handled twice. */
internal object IntentHelper {
    private const val EXTRA_HANDLED = "co.ab180.airbridge.handled"

    /**
     * An Intent without the extra counts as not handled.
     */
    fun isHandled(intent: Intent) = intent.getBooleanExtra(EXTRA_HANDLED, false)

    fun markHandled(intent: Intent) {
        intent.putExtra(EXTRA_HANDLED, true)
    }
}
