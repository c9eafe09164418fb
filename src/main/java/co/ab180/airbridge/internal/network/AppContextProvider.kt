/*
 * Tracks whether the app is in the foreground by counting activities that are started but not yet
 * stopped. attach() must run first. It keeps the Application and registers the callbacks.
 */
package co.ab180.airbridge.internal.network

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.util.concurrent.atomic.AtomicInteger

/**
 * Keeps the application and counts its started activities: the app is in the foreground while
 * one is started.
 */
internal object AppContextProvider : Application.ActivityLifecycleCallbacks {
    @Volatile
    var application: Application? = null
        private set
    private val startedActivities = AtomicInteger()

    /**
     * For example, one activity stopped while the next has started leaves the count at 1, so the
     * app is still in the foreground.
     */
    val isForeground get() = startedActivities.get() > 0

    fun attach(application: Application) {
        this.application = application
        // The count is reset to zero on each attach.
        startedActivities.set(0)
        application.registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityStarted(activity: Activity) {
        // The atomic counter lets callbacks and readers on different threads see consistent
        // counts.
        startedActivities.incrementAndGet()
    }

    override fun onActivityStopped(activity: Activity) {
        startedActivities.decrementAndGet()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
