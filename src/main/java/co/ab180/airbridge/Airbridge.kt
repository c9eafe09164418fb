package co.ab180.airbridge

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.webkit.WebView
import co.ab180.airbridge.event.Event
import co.ab180.airbridge.event.StandardEventCategory
import co.ab180.airbridge.internal.AirbridgeLog
import co.ab180.airbridge.internal.AttributionProvider
import co.ab180.airbridge.internal.Deeplinker
import co.ab180.airbridge.internal.DefaultEventTracker
import co.ab180.airbridge.internal.EventHandler
import co.ab180.airbridge.internal.EventHandlerImpl
import co.ab180.airbridge.internal.EventTracker
import co.ab180.airbridge.internal.Placement
import co.ab180.airbridge.internal.Reporter
import co.ab180.airbridge.internal.hybrid.AirbridgeJavascriptInterface
import co.ab180.airbridge.internal.api.DefaultNetworkApi
import co.ab180.airbridge.internal.api.EventDispatcher
import co.ab180.airbridge.internal.api.NetworkApi
import co.ab180.airbridge.internal.network.AppContextProvider
import co.ab180.airbridge.internal.scrapper.AdvertisingIdProvider
import co.ab180.airbridge.internal.scrapper.AppConfig
import co.ab180.airbridge.internal.scrapper.DefaultDeviceScrapper
import co.ab180.airbridge.internal.scrapper.DefaultScrapper
import co.ab180.airbridge.internal.scrapper.DefaultScrapperManager
import co.ab180.airbridge.internal.scrapper.DeviceScrapper
import co.ab180.airbridge.internal.storage.database.DatabaseHelper
import co.ab180.airbridge.internal.storage.preference.AliasManager
import co.ab180.airbridge.internal.storage.preference.SharedPreferencesStorage
import org.koin.core.Koin
import org.koin.core.context.startKoin
import org.koin.dsl.module
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean

object Airbridge {
    private lateinit var koin: Koin
    private val initialized = AtomicBoolean(false)
    private val trackingStarted = AtomicBoolean(false)

    /**
     * Initializes Airbridge SDK
     *
     * @param application the host [Application]
     * @param config an [AirbridgeConfig] to get the required informations to initialize Airbridge SDK
     */
    @JvmStatic
    @Synchronized
    fun init(application: Application, config: AirbridgeConfig) {
        // Only the first call does the setup; later calls return at once and their config is
        // ignored. The lock and the flag are also why startKoin below never runs twice on the
        // global Koin context, which would throw.
        if (initialized.get()) return

        // Each single is built on first get(), not here, so the order of the modules does not
        // matter. The Context and Application bindings must exist before any single that needs
        // them is first resolved.
        koin = startKoin {
            modules(
                module {
                    single<Application> { application }
                    // Binds the same Application instance as Context, so get<Context>() and
                    // get<Application>() return one object.
                    single<Context> { application }
                },
                module {
                    single<AliasManager> { SharedPreferencesStorage(get()) }
                    single { DatabaseHelper(get()) }
                },
                module {
                    single<NetworkApi> { DefaultNetworkApi() }
                    // Name and token are read from the config given to the first init call and
                    // stay fixed for the process.
                    single { EventDispatcher(config.name, config.token, get()) }
                },
                module {
                    single<DeviceScrapper> { DefaultDeviceScrapper(get()) }
                    single<AppConfig> { DefaultScrapper(get()) }
                    single<AdvertisingIdProvider> { DefaultScrapperManager(get(), get()) }
                },
                module {
                    single { config }
                    single { Reporter() }
                    single { Deeplinker() }
                    single { Placement() }
                    single { AttributionProvider() }
                    single<EventHandler> { EventHandlerImpl() }
                    single<EventTracker> { DefaultEventTracker() }
                }
            )
        }.koin

        // The logger is set up before the auto-start below, so messages from starting tracking
        // already respect the log level and reach the Reporter.
        AirbridgeLog.logger.setLogLevel(config.logLevel)
        AirbridgeLog.logger.addAppender(koin.get<Reporter>())

        // Runs before startTracking so the attached application is in place when tracking begins.
        AppContextProvider.attach(application)
        // Set once the container is in place, so a call on another thread that passes the
        // initialized check finds it.
        initialized.set(true)

        if (config.isAutoStartTrackingEnabled) {
            startTracking()
        }
    }

    /**
     * Starts tracking
     */
    @JvmStatic
    fun startTracking() {
        // Checked before touching trackingStarted, so a call made before init throws and does not
        // mark tracking as started.
        if (!initialized.get()) throw IllegalStateException("Airbridge SDK is not initialized")

        // Only the first successful call runs the start steps. Nothing in this object resets the
        // flag, so tracking cannot be restarted this way.
        if (trackingStarted.getAndSet(true)) {
            AirbridgeLog.logger.info("Airbridge SDK already started tracking")
            return
        }

        // Steps run in this order: report, then attribution, then event tracking.
        koin.get<Reporter>().report()
        koin.get<AttributionProvider>().start()
        koin.get<EventTracker>().start()
    }

    /**
     * Gets AirbridgeUser object which manages alias of the user
     *
     * @return a new [AirbridgeUser]
     */
    @JvmStatic
    val currentUser: AirbridgeUser
        get() {
            if (!initialized.get()) throw IllegalStateException("Airbridge SDK is not initialized")

            // Returns a new wrapper on every access; the AliasManager inside is the shared single.
            return AirbridgeUser(koin.get())
        }

    /**
     * Gets AirbridgeDeviceInfo object
     *
     * @return a new [AirbridgeDeviceInfo]
     */
    @JvmStatic
    val deviceInfo: AirbridgeDeviceInfo
        get() {
            if (!initialized.get()) throw IllegalStateException("Airbridge SDK is not initialized")

            return AirbridgeDeviceInfo(
                aliasManager = koin.get(),
                advertisingIdProvider = koin.get(),
                referrerProvider = koin.get(),
                attributionProvider = koin.get()
            )
        }

    /**
     * Gets real URI from intent that has deeplink.
     *
     * @param intent an instance of [Intent] which carries the deeplink
     * @param callback an [AirbridgeCallback] to apply custom behavior for deeplink
     */
    @JvmStatic
    fun getDeeplink(intent: Intent, callback: AirbridgeCallback<Uri>) {
        if (!initialized.get()) throw IllegalStateException("Airbridge SDK is not initialized")

        koin.get<Deeplinker>().parse(intent, callback)
    }

    /**
     * Sends event to Airbridge analytics server.
     * The event is ignored while tracking is not started.
     *
     * @param event an instance of [Event]
     */
    @JvmStatic
    @Throws(IOException::class)
    fun trackEvent(event: Event) {
        if (!initialized.get()) throw IllegalStateException("Airbridge SDK is not initialized")
        // Events sent before startTracking are dropped with a log line, not queued.
        if (!trackingStarted.get()) {
            AirbridgeLog.logger.info("The Event will be ignored because tracking is not started")
            return
        }

        koin.get<EventTracker>().track(event)
    }

    /**
     * Sends event to Airbridge analytics server.
     * All parameters of event will be sent along with event category.
     *
     * @param category an instance of [StandardEventCategory] which represents predefined standard events
     * @param semantic an [String] represents the name of event
     * @param option an [String] represents the option of event
     * @param value a [Number] represents the value of event
     * @param attributes a [Map] represents list of attributes
     * @param customAttributes a [Map] represents list of custom attributes
     */
    @JvmStatic
    @JvmOverloads
    @Throws(IOException::class)
    fun trackEvent(
        category: StandardEventCategory,
        semantic: String? = null,
        option: String? = null,
        value: Number? = null,
        attributes: Map<String, Any?>? = null,
        customAttributes: Map<String, Any?>? = null
    ) =
        trackEvent(Event(category, semantic, option, value, attributes, customAttributes))

    /**
     * Sends event to Airbridge analytics server.
     * All parameters of event will be sent along with event category.
     *
     * @param category an [String] represents custom event category
     * @param semantic an [String] represents the name of event
     * @param option an [String] represents the option of event
     * @param value a [Number] represents the value of event
     * @param attributes a [Map] represents list of attributes
     * @param customAttributes a [Map] represents list of custom attributes
     */
    @JvmStatic
    @JvmOverloads
    @Throws(IOException::class)
    fun trackEvent(
        category: String,
        semantic: String? = null,
        option: String? = null,
        value: Number? = null,
        attributes: Map<String, Any?>? = null,
        customAttributes: Map<String, Any?>? = null
    ) =
        trackEvent(Event(category, semantic, option, value, attributes, customAttributes))

    /**
     * Sends click event to Airbridge analytics server.
     *
     * @param deepLink for a specific campaign from Airbridge Dashboard
     * @param callback an [AirbridgeCallback] to apply custom behavior for deeplink
     */
    @JvmStatic
    @JvmOverloads
    fun click(
        deepLink: String,
        callback: AirbridgeCallback<Boolean>? = null
    ) {
        if (!initialized.get()) throw IllegalStateException("Airbridge SDK is not initialized")

        // Unlike trackEvent, click is not dropped before tracking starts. It is forwarded with
        // true as the second argument while tracking has not started.
        koin.get<Placement>().click(deepLink, !trackingStarted.get(), callback)
    }

    /**
     * Sends impression event to Airbridge analytics server.
     *
     * @param deepLink for a specific campaign from Airbridge Dashboard
     */
    @JvmStatic
    fun impression(deepLink: String) {
        if (!initialized.get()) throw IllegalStateException("Airbridge SDK is not initialized")

        // Like click, impression is forwarded before tracking starts, with true as the second
        // argument.
        koin.get<Placement>().impression(deepLink, !trackingStarted.get())
    }

    /**
     * Registers push token.
     *
     * @param pushToken a token which is returned from the push provider
     */
    @JvmStatic
    @Throws(IOException::class)
    fun registerPushToken(pushToken: String) {
        if (!initialized.get()) throw IllegalStateException("Airbridge SDK is not initialized")

        // Not gated on trackingStarted, so a token can be registered before tracking starts.
        koin.get<EventTracker>().registerPushToken(pushToken)
    }

    /**
     * Injects a javascript interface named `AirbridgeNative` to WebView
     *
     * @param view a [WebView] to detect web event
     * @param nativeAppName an [String] to distinguish each other between hybrid apps
     */
    @SuppressLint("AddJavascriptInterface")
    @JvmStatic
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    fun setJavascriptInterface(view: WebView, nativeAppName: String) {
        if (!initialized.get()) throw IllegalStateException("Airbridge SDK is not initialized")

        // "AirbridgeNative" is the global name the page's JavaScript uses. A new interface object
        // is created on each call, and it shows up in JavaScript only after the page is next
        // loaded.
        view.addJavascriptInterface(
            AirbridgeJavascriptInterface(
                nativeAppName = nativeAppName,
                aliasManager = koin.get(),
                eventTracker = koin.get()
            ),
            "AirbridgeNative"
        )
        AirbridgeLog.logger.info("Javascript interface has been injected ($nativeAppName)")
    }

    /**
     * Expires the user
     */
    @JvmStatic
    fun expireUser() {
        if (!initialized.get()) throw IllegalStateException("Airbridge SDK is not initialized")

        // Like registerPushToken, this needs only init, not startTracking.
        koin.get<EventTracker>().expireUser()
    }
}
