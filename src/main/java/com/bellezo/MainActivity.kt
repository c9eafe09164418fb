/*
 * Hosts the JS component and passes every intent that starts or reopens the activity to the
 * tracking bridge for deep-link handling.
 */
package com.bellezo

import android.content.Intent
import android.os.Bundle
import co.ab180.airbridge.reactnative.AirbridgeRN
import com.facebook.react.ReactActivity

class MainActivity : ReactActivity() {
    override fun getMainComponentName(): String = "bellezo"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AirbridgeRN.processDeeplinkData(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent keeps getIntent in step with the newest link, not the one
        // that first started the activity.
        setIntent(intent)
        AirbridgeRN.processDeeplinkData(intent)
    }
}
