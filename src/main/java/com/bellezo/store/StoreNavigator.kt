/*
 * Opens the app's own store page, falling back to the web page when nothing handles the market
 * scheme.
 */
package com.bellezo.store

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri

/**
 * Opens the app's page in the store, or in the browser when no store app takes market: links.
 */
object StoreNavigator {
    fun navigateStore(activity: Activity?) {
        // A null activity makes this a no-op.
        activity ?: return
        val packageName = activity.packageName
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
        } catch (e: ActivityNotFoundException) {
            // Reached only when no installed app takes the market intent. The web page uses the
            // same package name.
            activity.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName"))
            )
        }
    }
}
