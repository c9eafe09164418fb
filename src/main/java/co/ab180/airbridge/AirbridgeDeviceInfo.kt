/*
 * Exposes device identifiers, install referrer details, attribution results and alias edits by
 * delegating to four injected collaborators. Each query comes in two forms: a suspend form and a
 * callback form. The callback form launches a GlobalScope coroutine on the main dispatcher, awaits
 * the suspend form, then calls onSuccess followed by onComplete. Advertising id lookups substitute
 * defaults when the provider yields nothing, while referrer lookups pass null through. The class
 * holds no state of its own beyond its collaborators.
 */
package co.ab180.airbridge

import co.ab180.airbridge.internal.AttributionProvider
import co.ab180.airbridge.internal.scrapper.AdvertisingIdProvider
import co.ab180.airbridge.internal.scrapper.DeviceScrapper
import co.ab180.airbridge.internal.storage.preference.AliasManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * The constructor is internal, so instances are built inside the module with their collaborators
 * supplied; one DeviceScrapper serves all three store referrer lookups.
 */
class AirbridgeDeviceInfo internal constructor(
    private val aliasManager: AliasManager,
    private val advertisingIdProvider: AdvertisingIdProvider,
    private val referrerProvider: DeviceScrapper,
    private val attributionProvider: AttributionProvider,
) {

    fun clearAlias() = aliasManager.clear()

    fun removeAlias(key: String) = aliasManager.remove(key)

    fun setAlias(key: String, value: String) = aliasManager.set(key, value)

    suspend fun getAttributionResult() = attributionProvider.getAttributionResult()

    fun getAttributionResult(callback: AirbridgeCallback<Map<String, String>>) {
        // Because the coroutine runs on Dispatchers.Main, both callback methods are invoked on the
        // main thread, and onComplete runs only after onSuccess returns.
        GlobalScope.launch(Dispatchers.Main) {
            callback.onSuccess(getAttributionResult())
            callback.onComplete()
        }
    }

    suspend fun getGoogleAdvertisingIdInfo(): AdvertisingIdInfo {
        // A null provider result becomes an empty id with limit-ad-tracking false, so callers get
        // an AdvertisingIdInfo even when no id is available.
        return advertisingIdProvider.getGoogleAdvertisingId().let {
            AdvertisingIdInfo(
                it?.advertisingId ?: "",
                it?.isLimitAdTrackingEnabled ?: false,
            )
        }
    }

    fun getGoogleAdvertisingIdInfo(callback: AirbridgeCallback<AdvertisingIdInfo>) {
        GlobalScope.launch(Dispatchers.Main) {
            callback.onSuccess(getGoogleAdvertisingIdInfo())
            callback.onComplete()
        }
    }

    suspend fun getGoogleInstallReferrerDetails(): ReferrerDetails? {
        // Returns null when the scrapper finds no Google referrer; otherwise the three fields are
        // repackaged into the public ReferrerDetails type so the internal result type stays
        // hidden.
        return referrerProvider.getGoogleInstallReferrer()?.let {
            ReferrerDetails(
                it.installReferrer,
                it.referrerClickTimestamp,
                it.installBeginTimestamp,
            )
        }
    }

    fun getGoogleInstallReferrerDetails(callback: AirbridgeCallback<ReferrerDetails>) {
        GlobalScope.launch(Dispatchers.Main) {
            callback.onSuccess(getGoogleInstallReferrerDetails())
            callback.onComplete()
        }
    }

    suspend fun getHuaweiAdvertisingIdInfo(): AdvertisingIdInfo {
        // Applies the same defaulting as the Google lookup, but reads the provider's Huawei method
        // instead.
        return advertisingIdProvider.getHuaweiAdvertisingId().let {
            AdvertisingIdInfo(
                it?.advertisingId ?: "",
                it?.isLimitAdTrackingEnabled ?: false,
            )
        }
    }

    fun getHuaweiAdvertisingIdInfo(callback: AirbridgeCallback<AdvertisingIdInfo>) {
        GlobalScope.launch(Dispatchers.Main) {
            callback.onSuccess(getHuaweiAdvertisingIdInfo())
            callback.onComplete()
        }
    }

    suspend fun getHuaweiInstallReferrerDetails(): ReferrerDetails? {
        return referrerProvider.getHuaweiInstallReferrer()?.let {
            ReferrerDetails(
                it.installReferrer,
                it.referrerClickTimestamp,
                it.installBeginTimestamp,
            )
        }
    }

    fun getHuaweiInstallReferrerDetails(callback: AirbridgeCallback<ReferrerDetails>) {
        GlobalScope.launch(Dispatchers.Main) {
            callback.onSuccess(getHuaweiInstallReferrerDetails())
            callback.onComplete()
        }
    }

    suspend fun getOneStoreInstallReferrerDetails(): ReferrerDetails? {
        return referrerProvider.getOneStoreInstallReferrer()?.let {
            ReferrerDetails(
                it.installReferrer,
                it.referrerClickTimestamp,
                it.installBeginTimestamp,
            )
        }
    }

    fun getOneStoreInstallReferrerDetails(callback: AirbridgeCallback<ReferrerDetails>) {
        GlobalScope.launch(Dispatchers.Main) {
            callback.onSuccess(getOneStoreInstallReferrerDetails())
            callback.onComplete()
        }
    }

    /**
     * Delegates straight to the advertising id provider, with no defaulting step like the id
     * lookups have.
     */
    suspend fun getUUID(): String {
        return advertisingIdProvider.getUuid()
    }

    fun getUUID(callback: AirbridgeCallback<String>) {
        GlobalScope.launch(Dispatchers.Main) {
            callback.onSuccess(getUUID())
            callback.onComplete()
        }
    }

}
