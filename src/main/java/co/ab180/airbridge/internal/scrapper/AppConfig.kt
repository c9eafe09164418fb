/*
 * Reads the app's package and version and the device's Android id.
 */
package co.ab180.airbridge.internal.scrapper

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings

/** The app's package and version, and the device's Android id. */
internal interface AppConfig {
    val packageName: String
    val versionCode: Long
    val buildNumber: String?

    fun getAndroidId(): String?
}

internal class DefaultScrapper(private val context: Context) : AppConfig {
    /**
     * The PackageInfo is read once, on first use, and then reused.
     */
    private val packageInfo by lazy { context.packageManager.getPackageInfo(context.packageName, 0) }

    override val packageName: String get() = context.packageName
    /**
     * longVersionCode includes the major version bits, which is why the type is Long.
     */
    override val versionCode: Long get() = packageInfo.longVersionCode
    override val buildNumber: String? get() = packageInfo.versionName

    /**
     * The Android id is read from Settings.Secure on every call.
     */
    @SuppressLint("HardwareIds")
    override fun getAndroidId(): String? = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
}
