/*
 * Builds a DeviceSnapshot from the app's package information, the OS and Build fields, the ids it
 * is given, and optionally the last known location.
 */
package co.ab180.airbridge.internal.model

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import co.ab180.airbridge.internal.model.data.DeviceSnapshot
import co.ab180.airbridge.internal.model.data.LocationSnapshot
import co.ab180.airbridge.internal.scrapper.AppConfig
import org.koin.java.KoinJavaComponent

/**
 * Gets its Context from Koin, so it is usable only after Koin holds a Context.
 */
internal object DeviceSnapshotFactory {
    private val context: Context by KoinJavaComponent.inject(Context::class.java)

    /**
     * Reads the Android id again on each call. osName is always "Android", and location is looked
     * up only when collection is enabled.
     */
    fun create(
        appConfig: AppConfig,
        installId: String,
        sessionId: String,
        advertisingId: String?,
        isLimitAdTracking: Boolean?,
        hashedAdvertisingId: String?,
        isHashLimitAdTracking: Boolean?,
        isLocationCollectionEnabled: Boolean,
    ) = DeviceSnapshot(
        uuid = installId,
        packageName = appConfig.packageName,
        appVersion = appConfig.versionCode,
        appVersionName = appConfig.buildNumber,
        androidId = appConfig.getAndroidId(),
        osName = "Android",
        osVersion = Build.VERSION.RELEASE,
        model = Build.MODEL,
        manufacturer = Build.MANUFACTURER,
        sessionId = sessionId,
        advertisingId = advertisingId,
        isLimitAdTracking = isLimitAdTracking,
        hashedAdvertisingId = hashedAdvertisingId,
        isHashLimitAdTracking = isHashLimitAdTracking,
        location = if (isLocationCollectionEnabled) lastKnownLocation() else null,
    )

    /** Null unless a location permission is granted. */
    private fun lastKnownLocation(): LocationSnapshot? {
        // Either the fine or the coarse location permission is enough.
        val permitted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .any { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
        if (!permitted) return null
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Asks every enabled provider for its last fix and keeps the newest by time. The result is
        // null when no provider has one.
        return manager.getProviders(true)
            .mapNotNull { manager.getLastKnownLocation(it) }
            .maxByOrNull { it.time }
            ?.let { LocationSnapshot(it.latitude, it.longitude, it.accuracy, it.time) }
    }
}
