/*
 * Defines the error-log models. Each entry pairs an error with the app and device snapshots, a
 * uuid and a time.
 */
package co.ab180.airbridge.internal.model.data

/** What went wrong: the level's label, the message and the exception's class name. */
internal data class ErrorInfo(val level: String, val message: String, val exception: String?)

/**
 * The app's package name and version information.
 */
internal data class AppInfo(val packageName: String, val version: String, val versionString: String?)

/** One kept error-log entry. */
internal data class LogEntry(
    val uuid: String,
    val sdkVersion: String,
    val platform: String,
    val error: ErrorInfo,
    val app: AppInfo,
    val device: DeviceSnapshot,
    val time: Long,
)

/** Where the device was last known to be. */
data class LocationSnapshot(val latitude: Double, val longitude: Double, val accuracy: Float, val time: Long)

/**
 * The device part of events and log entries; [uuid] is the install id.
 */
data class DeviceSnapshot(
    val uuid: String,
    val packageName: String,
    val appVersion: Long,
    val appVersionName: String?,
    val androidId: String?,
    val osName: String,
    val osVersion: String,
    val model: String,
    val manufacturer: String,
    val sessionId: String,
    val advertisingId: String?,
    val isLimitAdTracking: Boolean?,
    val hashedAdvertisingId: String?,
    val isHashLimitAdTracking: Boolean?,
    val location: LocationSnapshot?,
)
