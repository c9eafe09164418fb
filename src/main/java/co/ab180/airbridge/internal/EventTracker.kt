/*
 * Turns the app's requests into queued server events. track, registerPushToken and the OPEN event
 * from start all pass through queue(). queue() captures the user, the session and the creation
 * time synchronously. It then builds the device snapshot on an IO coroutine, because the
 * advertising-id lookups suspend, and hands the finished event to the EventHandler. start() must
 * run before the handler begins sending. A push token given earlier is kept and queued again after
 * OPEN.
 */
package co.ab180.airbridge.internal

import co.ab180.airbridge.AirbridgeConfig
import co.ab180.airbridge.internal.event.data.EventType
import co.ab180.airbridge.internal.event.model.Event
import co.ab180.airbridge.internal.event.model.EventData
import co.ab180.airbridge.internal.event.model.Session
import co.ab180.airbridge.internal.event.model.User
import co.ab180.airbridge.internal.model.DeviceSnapshotFactory
import co.ab180.airbridge.internal.network.AppContextProvider
import co.ab180.airbridge.internal.network.Clock
import co.ab180.airbridge.internal.scrapper.AdvertisingIdProvider
import co.ab180.airbridge.internal.scrapper.AppConfig
import co.ab180.airbridge.internal.storage.preference.AliasManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.koin.java.KoinJavaComponent
import co.ab180.airbridge.event.Event as TrackedEvent

/**
 * The tracking operations exposed to the rest of the SDK.
 */
internal interface EventTracker {
    fun start()

    fun track(event: TrackedEvent)

    fun registerPushToken(token: String)

    fun expireUser()
}

/**
 * Builds events from the device snapshot, the session and the stored user, and queues them.
 */
internal class DefaultEventTracker : EventTracker {
    private val eventHandler: EventHandler by KoinJavaComponent.inject(EventHandler::class.java)
    private val aliasManager: AliasManager by KoinJavaComponent.inject(AliasManager::class.java)
    private val advertisingIdProvider: AdvertisingIdProvider by KoinJavaComponent.inject(AdvertisingIdProvider::class.java)
    private val appConfig: AppConfig by KoinJavaComponent.inject(AppConfig::class.java)
    private val config: AirbridgeConfig by KoinJavaComponent.inject(AirbridgeConfig::class.java)
    /**
     * Each queued event gets its own coroutine in this scope. Two events made close together can
     * therefore reach the handler in either order, but their createdAt values keep the order of
     * the calls.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    /** The registered push token; one given before start() is sent when tracking starts. */
    @Volatile
    private var pushToken: String? = null

    override fun start() {
        // The handler is started before OPEN is queued, so that event can be sent in this run.
        eventHandler.start()
        queue(EventType.OPEN)
        // A token registered before start() was already queued by registerPushToken. It is queued
        // once more here, after OPEN.
        pushToken?.let { queue(EventType.PUSH_TOKEN, pushToken = it) }
    }

    /**
     * Copies the public event's fields unchanged. An event made from StandardEventCategory already
     * holds its string category.
     */
    override fun track(event: TrackedEvent) = queue(
        EventType.EVENT,
        EventData(event.category, event.action, event.label, event.value, event.semanticAttributes, event.customAttributes)
    )

    override fun registerPushToken(token: String) {
        pushToken = token
        queue(EventType.PUSH_TOKEN, pushToken = token)
    }

    override fun expireUser() = aliasManager.clearUser()

    private fun queue(type: EventType, eventData: EventData? = null, pushToken: String? = null) {
        // The user and the session state are read now, when the event is made.
        val user = User(aliasManager.userId, aliasManager.userEmail, aliasManager.userPhone, aliasManager.getAliases(), aliasManager.getAttributes())
        val session = Session(
            advertisingIdProvider.getSessionId(),
            Session.State(if (AppContextProvider.isForeground) "foreground" else "background")
        )
        // Taken before the coroutine starts, so the advertising-id lookups below do not delay the
        // recorded time.
        val createdAt = Clock.now()
        scope.launch {
            val advertisingId = advertisingIdProvider.getGoogleAdvertisingId()
            // Looks up the Google id a second time and hashes it. The plain and hashed ids can
            // each be null on their own.
            val hashed = advertisingIdProvider.fetchLimitAdTrackingResult()
            val device = DeviceSnapshotFactory.create(
                appConfig = appConfig,
                installId = advertisingIdProvider.getUuid(),
                sessionId = session.id,
                advertisingId = advertisingId?.advertisingId,
                isLimitAdTracking = advertisingId?.isLimitAdTrackingEnabled,
                hashedAdvertisingId = hashed?.advertisingId,
                isHashLimitAdTracking = hashed?.isLimitAdTrackingEnabled,
                isLocationCollectionEnabled = config.isLocationCollectionEnabled
            )
            // eventData is set only for EVENT, and pushToken only for PUSH_TOKEN. OPEN carries
            // neither.
            eventHandler.queue(type, Event(device, session, user, eventData, pushToken, createdAt = createdAt))
        }
    }
}
