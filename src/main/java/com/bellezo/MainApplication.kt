/*
 * Starts the app process. It registers the native packages that JS can reach through the React
 * Native host, then starts the tracking library and creates the notification channels.
 */
package com.bellezo

import android.app.Application
import co.ab180.airbridge.reactnative.AirbridgeRN
import com.bellezo.notification.NotificationHelper
import com.bellezo.numberpicker.NumberPickerPackage
import com.bellezo.orientation.OrientationPackage
import com.bellezo.review.ReviewPackage
import com.bellezo.screenblock.ScreenBlockPackage
import com.bellezo.screenlock.ScreenLockPackage
import com.bellezo.sketchview.SketchViewPackage
import com.bridemex.BrideMexPackage
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage

class MainApplication : Application(), ReactApplication {
    private val reactNativeHost = object : ReactNativeHost(this) {
        // Each package contributes native modules or view managers. JS can reach only what is
        // listed here.
        override fun getPackages(): List<ReactPackage> = listOf(
            NumberPickerPackage(),
            OrientationPackage(),
            ReviewPackage(),
            ScreenBlockPackage(),
            ScreenLockPackage(),
            SketchViewPackage(),
            BrideMexPackage(),
            AirbridgeRN(),
        )
    }

    override fun getReactNativeHost(): ReactNativeHost = reactNativeHost

    override fun onCreate() {
        super.onCreate()
        // Application.onCreate runs before any activity is created, so the first deep link that
        // MainActivity passes on finds the library already started.
        AirbridgeRN.init(this, APP_NAME, APP_TOKEN)
        NotificationHelper.createChannel(this)
    }

    companion object {
        /**
         * Public so that a later start of the library in the same process can reuse the same name
         * and token.
         */
        const val APP_NAME = "bellezo"
        const val APP_TOKEN = "bellezo-app-token"
    }
}
