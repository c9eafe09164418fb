/*
 * Stores error-level log entries in the local "log" table and later sends them in batches grouped
 * by level. log() checks the collection flag and the priority, then in a coroutine builds a
 * LogEntry with app and device details and writes it as JSON. report() reads every stored row,
 * groups the parsed JSON by level, deletes the rows it read, and dispatches one batch per level.
 * Both methods launch in one scope, whose exception handler passes uncaught failures to
 * AirbridgeLog.error.
 */
package co.ab180.airbridge.internal

import android.content.ContentValues
import android.util.Log
import co.ab180.airbridge.AirbridgeConfig
import co.ab180.airbridge.internal.model.DeviceSnapshotFactory
import co.ab180.airbridge.internal.api.EventDispatcher
import co.ab180.airbridge.internal.model.request.LogBatch
import co.ab180.airbridge.internal.model.data.AppInfo
import co.ab180.airbridge.internal.model.data.ErrorInfo
import co.ab180.airbridge.internal.model.data.LogEntry
import co.ab180.airbridge.internal.model.data.LogPriority
import co.ab180.airbridge.internal.scrapper.AdvertisingIdProvider
import co.ab180.airbridge.internal.scrapper.AppConfig
import co.ab180.airbridge.internal.storage.database.DatabaseHelper
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import org.koin.java.KoinJavaComponent
import java.util.UUID
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class Reporter : AirbridgeLog.LogTree() {
    /**
     * These delegates are resolved lazily from Koin on first access, so Koin must be started
     * before log or report touches them.
     */
    private val config by KoinJavaComponent.inject<AirbridgeConfig>(AirbridgeConfig::class.java)
    private val appConfig by KoinJavaComponent.inject<AppConfig>(AppConfig::class.java)
    private val sender by KoinJavaComponent.inject<EventDispatcher>(EventDispatcher::class.java)
    private val advertisingIdProvider by KoinJavaComponent.inject<AdvertisingIdProvider>(AdvertisingIdProvider::class.java)
    private val database by KoinJavaComponent.inject<DatabaseHelper>(DatabaseHelper::class.java)

    /**
     * The handler is registered under CoroutineExceptionHandler's key, so the scope uses it for
     * exceptions thrown in launched coroutines.
     */
    private val exceptionHandler = ExceptionHandler(CoroutineExceptionHandler)
    private val scope = CoroutineScope(exceptionHandler)

    override fun log(priority: Int, tag: String?, message: String, throwable: Throwable?) {
        // When collection is off, the entry is dropped before any coroutine starts.
        if (config.isErrorLogCollectionEnabled.not()) {
            return
        }

        // Only error-level entries and above are collected
        if (priority < Log.ERROR) {
            // Log.WARN (5) returns here, while Log.ERROR (6) and Log.ASSERT (7) go on.
            return
        }

        // The entry is built inside the coroutine, so the advertising-id lookups and the time
        // value are taken when it runs, not when log was called.
        scope.launch {
            insertLog(
                priority,
                LogEntry(
                    uuid = UUID.randomUUID().toString(),
                    sdkVersion = "M_A_v2.14.0",
                    platform = config.platform,
                    error = ErrorInfo(
                        level = LogPriority.of(priority).label,
                        message = message,
                        exception = throwable?.javaClass?.name
                    ),
                    app = appConfig.let {
                        // The numeric versionCode is stored as a string in version, and
                        // buildNumber goes into versionString.
                        AppInfo(
                            packageName = it.packageName,
                            version = it.versionCode.toString(),
                            versionString = it.buildNumber
                        )
                    },
                    device = DeviceSnapshotFactory.create(
                        appConfig = appConfig,
                        installId = advertisingIdProvider.getUuid(),
                        sessionId = advertisingIdProvider.getSessionId(),
                        advertisingId = advertisingIdProvider.getGoogleAdvertisingId()?.advertisingId,
                        isLimitAdTracking = advertisingIdProvider.getGoogleAdvertisingId()?.isLimitAdTrackingEnabled,
                        hashedAdvertisingId = advertisingIdProvider.fetchLimitAdTrackingResult()?.advertisingId,
                        isHashLimitAdTracking = advertisingIdProvider.fetchLimitAdTrackingResult()?.isLimitAdTrackingEnabled,
                        isLocationCollectionEnabled = config.isLocationCollectionEnabled
                    ),
                    time = System.currentTimeMillis()
                )
            )
        }
    }

    /**
     * The raw Android priority goes into its own column, so report can group rows without parsing
     * the JSON.
     */
    private suspend fun insertLog(priority: Int, logEntry: LogEntry) = withContext(Dispatchers.IO) {
        database.writableDatabase.insert("log", null, ContentValues().apply {
            put("uuid", logEntry.uuid)
            put("level", priority)
            // The whole entry is kept as a JSON string, which report turns back into a JsonElement
            // with JsonParser.
            put("data", Gson().toJson(logEntry))
        })
    }

    /**
     * Returns the launched Job, so a caller can wait for the read, delete and dispatch to finish.
     */
    fun report() = scope.launch {
        val writableDatabase = database.writableDatabase
        // use closes the cursor even if reading a row throws.
        writableDatabase.rawQuery("SELECT * FROM log", null).use { cursor ->
            val uuids = ArrayList<String>()
            // Stored entries grouped by their log level
            val dispatchList = LinkedHashMap<Int, ArrayList<JsonElement>>()
            // If the table is empty, no batch is dispatched and nothing is deleted.
            while (cursor.moveToNext()) {
                // A missing column makes getColumnIndexOrThrow throw, and that exception reaches
                // the scope's handler.
                val uuid = cursor.getString(cursor.getColumnIndexOrThrow("uuid"))
                val priority = cursor.getInt(cursor.getColumnIndexOrThrow("level"))
                val data = cursor.getString(cursor.getColumnIndexOrThrow("data"))

                // The first row of a level creates its list, and LinkedHashMap keeps levels in the
                // order they first appear.
                if (dispatchList.containsKey(priority).not()) {
                    dispatchList[priority] = ArrayList()
                }

                // Example: rows a(6), b(7), c(6) give {6: [a, c], 7: [b]} and uuids [a, b, c], so
                // two batches are sent.
                dispatchList[priority]?.add(JsonParser.parseString(data))
                uuids.add(uuid)
            }

            // Every row read is deleted before any dispatch is attempted, so a batch whose dispatch
            // fails is not sent again later. Rows logged since the read stay for the next report.
            uuids.forEach { writableDatabase.delete("log", "uuid=?", arrayOf(it)) }
            for ((priority, batch) in dispatchList) {
                // A failed dispatch is swallowed here, so the remaining levels are still sent, and
                // the failure is not logged.
                runCatching {
                    // Each batch gets its own current timestamp, taken at dispatch time rather
                    // than when the entries were logged.
                    sender.dispatch(LogPriority.of(priority), LogBatch(System.currentTimeMillis(), batch))
                }
            }
        }
    }

    private class ExceptionHandler(key: CoroutineContext.Key<*>) : AbstractCoroutineContextElement(key),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            AirbridgeLog.error(exception, "Unexpected exception emitted in report runner")
        }
    }
}
