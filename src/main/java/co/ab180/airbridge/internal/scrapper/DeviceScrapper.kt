/*
 * Reads advertising ids and install referrers from Google Play services, the Play install-referrer
 * client and store content providers. All blocking work runs on the IO dispatcher. The provider
 * lookups share query(), which returns the provider's first row as a map from column name to
 * value. The Google referrer uses suspendCancellableCoroutine to turn the client's connection
 * callback into a suspending result.
 */
package co.ab180.airbridge.internal.scrapper

import android.content.Context
import android.net.Uri
import co.ab180.airbridge.ReferrerDetails
import co.ab180.airbridge.internal.AirbridgeLog
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Reads advertising ids and install referrers from the stores on the device. Each gives null when
 * its store does not answer.
 */
internal interface DeviceScrapper {
    /**
     * The interface the advertising-id provider and referrer code depend on.
     */
    suspend fun getGoogleAdvertisingIdInfo(): AdvertisingIdResult?

    suspend fun getHuaweiAdvertisingIdInfo(): AdvertisingIdResult?

    suspend fun getGoogleInstallReferrer(): ReferrerDetails?

    suspend fun getHuaweiInstallReferrer(): ReferrerDetails?

    suspend fun getOneStoreInstallReferrer(): ReferrerDetails?
}

internal class DefaultDeviceScrapper(private val context: Context) : DeviceScrapper {

    /**
     * The Play services call blocks, so it runs on IO. A null id is stored as an empty string.
     */
    override suspend fun getGoogleAdvertisingIdInfo(): AdvertisingIdResult? = withContext(Dispatchers.IO) {
        try {
            AdvertisingIdClient.getAdvertisingIdInfo(context).let { AdvertisingIdResult(it.id ?: "", it.isLimitAdTrackingEnabled) }
        } catch (e: Exception) {
            AirbridgeLog.logger.debug("Google advertising id is not available: $e")
            null
        }
    }

    override suspend fun getHuaweiAdvertisingIdInfo(): AdvertisingIdResult? =
        query(HUAWEI_ADVERTISING_ID_URI)?.let {
            // A nonzero limit_ad_tracking value, such as 1, means limited.
            AdvertisingIdResult(it["advertising_id"] as String, (it["limit_ad_tracking"] as Long) != 0L)
        }

    /**
     * Suspends until the connection callback fires. The client is connected only for this call.
     */
    override suspend fun getGoogleInstallReferrer(): ReferrerDetails? = suspendCancellableCoroutine { continuation ->
        val client = InstallReferrerClient.newBuilder(context).build()
        client.startConnection(object : InstallReferrerStateListener {
            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                val details = try {
                    // Details are read only on OK. Any other response code gives null.
                    if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                        client.installReferrer.let {
                            // The client reports both timestamps in seconds.
                            ReferrerDetails(it.installReferrer, it.referrerClickTimestampSeconds, it.installBeginTimestampSeconds)
                        }
                    } else {
                        null
                    }
                } catch (e: Exception) {
                    null
                } finally {
                    // Ends the connection whether reading succeeded or threw.
                    client.endConnection()
                }
                // Resumes only while the coroutine is active, because resuming twice throws. A
                // disconnect after setup, or cancellation, would otherwise resume it a second
                // time.
                if (continuation.isActive) continuation.resume(details)
            }

            override fun onInstallReferrerServiceDisconnected() {
                // A disconnect before setup finishes resumes with null.
                if (continuation.isActive) continuation.resume(null)
            }
        })
    }

    override suspend fun getHuaweiInstallReferrer(): ReferrerDetails? = queryReferrer(HUAWEI_REFERRER_URI)

    override suspend fun getOneStoreInstallReferrer(): ReferrerDetails? = queryReferrer(ONE_STORE_REFERRER_URI)

    /**
     * Integer columns arrive from query() as Long, so the timestamps are cast to Long.
     */
    private suspend fun queryReferrer(uri: Uri) = query(uri)?.let {
        ReferrerDetails(it["referrer"] as String?, it["click_timestamp"] as Long, it["install_timestamp"] as Long)
    }

    /** The first row that the store's provider gives for this package, by column name. */
    private suspend fun query(uri: Uri): Map<String, Any?>? = withContext(Dispatchers.IO) {
        try {
            // Passes the package name as the only selection argument, with no selection clause.
            context.contentResolver.query(uri, null, null, arrayOf(context.packageName), null)?.use { cursor ->
                if (!cursor.moveToFirst()) return@use null
                cursor.columnNames.associateWith { column ->
                    val index = cursor.getColumnIndex(column)
                    // Integer columns are read as Long, and all other columns as String.
                    if (cursor.getType(index) == android.database.Cursor.FIELD_TYPE_INTEGER) cursor.getLong(index) else cursor.getString(index)
                }
            }
        } catch (e: Exception) {
            // A missing provider or a failed query is logged at DEBUG and gives null.
            AirbridgeLog.logger.debug("$uri is not available: $e")
            null
        }
    }

    /**
     * Content URIs of the Huawei advertising-id provider and of the Huawei and ONE store referrer
     * providers.
     */
    companion object {
        val HUAWEI_ADVERTISING_ID_URI: Uri = Uri.parse("content://com.huawei.hwid.pps.apiprovider/oaid/query")
        val HUAWEI_REFERRER_URI: Uri = Uri.parse("content://com.huawei.appmarket.commondata/item/5")
        val ONE_STORE_REFERRER_URI: Uri = Uri.parse("content://com.onestore.android.external.referrer/referrer")
    }
}
