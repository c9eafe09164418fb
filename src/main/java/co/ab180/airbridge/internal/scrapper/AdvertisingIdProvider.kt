/*
 * Supplies the device and session identifiers used in events. The interface combines advertising
 * ids, a persisted install id and a per-instance session id. DefaultScrapperManager delegates the
 * id lookups to DeviceScrapper, hashes the Google id, and keeps the install id in
 * SharedPreferences.
 */
package co.ab180.airbridge.internal.scrapper

import android.content.Context
import java.security.MessageDigest
import java.util.UUID

/**
 * The device's advertising ids, its install id and the process's session id.
 */
internal interface AdvertisingIdProvider {
    suspend fun getAdvertisingId(): String?

    suspend fun getGoogleAdvertisingId(): AdvertisingIdResult?

    suspend fun getHuaweiAdvertisingId(): AdvertisingIdResult?

    /** The Google result with its id hashed. */
    suspend fun fetchLimitAdTrackingResult(): AdvertisingIdResult?

    /** Made once on this device and kept. */
    fun getUuid(): String

    /** One id for this process. */
    fun getSessionId(): String
}

internal class DefaultScrapperManager(
    private val context: Context,
    private val deviceScrapper: DeviceScrapper,
) : AdvertisingIdProvider {
    /**
     * Made once per instance, so it stays the same for as long as this object lives.
     */
    private val sessionId = UUID.randomUUID().toString()

    override suspend fun getAdvertisingId() = getGoogleAdvertisingId()?.advertisingId

    override suspend fun getGoogleAdvertisingId() = deviceScrapper.getGoogleAdvertisingIdInfo()

    override suspend fun getHuaweiAdvertisingId() = deviceScrapper.getHuaweiAdvertisingIdInfo()

    override suspend fun fetchLimitAdTrackingResult() = getGoogleAdvertisingId()?.let {
        // SHA-256 over the id's bytes. Each byte becomes two lowercase hex digits, for example 10
        // becomes "0a", giving a 64-character string.
        val hash = MessageDigest.getInstance("SHA-256").digest(it.advertisingId.toByteArray())
        it.copy(advertisingId = hash.joinToString("") { byte -> "%02x".format(byte) })
    }

    /**
     * Synchronized, so two threads calling for the first time cannot each make and store a
     * different id.
     */
    @Synchronized
    override fun getUuid(): String {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        return preferences.getString(KEY_UUID, null)
            ?: UUID.randomUUID().toString().also { preferences.edit().putString(KEY_UUID, it).apply() }
    }

    override fun getSessionId() = sessionId

    companion object {
        private const val PREFERENCES = "co.ab180.airbridge.device"
        private const val KEY_UUID = "uuid"
    }
}
