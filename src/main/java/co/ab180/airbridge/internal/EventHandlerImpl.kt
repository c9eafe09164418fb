/*
 * Stores analytics events in a local SQLite `event` table and sends them in the background, oldest
 * first. `queue` writes a row and asks for a flush. `scheduleFlush` runs at most one active
 * coroutine job, and a request that arrives while that job runs is held in `flushAgain`. Each
 * `flush` pass sets `session.firstInCategory` from the `category_record` table, dispatches the
 * event, deletes its row and bumps the per-device category count. Network-type failures retry with
 * a linear backoff, and `start` must be called before `queue` stores anything.
 */
package co.ab180.airbridge.internal

import android.content.ContentValues
import android.content.Context
import co.ab180.airbridge.internal.api.EventDispatcher
import co.ab180.airbridge.internal.event.data.EventType
import co.ab180.airbridge.internal.event.model.Event
import co.ab180.airbridge.internal.network.DispatchException
import co.ab180.airbridge.internal.storage.database.DatabaseHelper
import com.google.gson.Gson
import org.koin.java.KoinJavaComponent
import java.io.IOException
import java.net.ConnectException
import java.net.UnknownHostException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.SSLPeerUnverifiedException
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.math.min
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Implements the handler and also serves as the callback handed to `EventSender` in `start`.
 */
class EventHandlerImpl : EventHandler, EventSender.Callback {
    /**
     * These three dependencies are resolved from Koin lazily, on first access rather than at
     * construction.
     */
    private val context: Context by KoinJavaComponent.inject(Context::class.java)
    private val dispatcher: EventDispatcher by KoinJavaComponent.inject(EventDispatcher::class.java)
    private val databaseHelper: DatabaseHelper by KoinJavaComponent.inject(DatabaseHelper::class.java)
    private val exceptionHandler = LoggingExceptionHandler()
    /**
     * No dispatcher is given, so launched jobs run on `Dispatchers.Default`; the handler receives
     * exceptions that escape a job.
     */
    private val scope = CoroutineScope(exceptionHandler)

    /**
     * Gates `queue` and makes `start` take effect once.
     */
    private val started = AtomicBoolean(false)
    /**
     * Lets only one `flush` run at a time, even when a new job starts while a cancelled one has
     * not yet returned.
     */
    private val mutex = Mutex()

    /**
     * The current flush or retry job, read and replaced under the instance lock in
     * `scheduleFlush`.
     */
    private var job: Job? = null
    // A flush asked for while a job runs; the job flushes again when it ends.
    private var flushAgain = false

    /**
     * Returns true when at least one `category_record` row matches this device and category id.
     */
    private suspend fun isCategoryRecordExist(
        deviceUuid: String,
        eventCategory: Int,
        sessionState: String?
    ) = withContext(Dispatchers.IO) {
        val db = databaseHelper.readableDatabase
        val categoryId = makeCategoryId(eventCategory, sessionState)
        db.rawQuery(
            "SELECT * FROM category_record WHERE category_id=? AND device_uuid=?",
            arrayOf(categoryId, deviceUuid)
        ).use {
            it.moveToFirst()
            it.count > 0
        }
    }

    /**
     * For example, category 3 with session state "S" gives "3$$S", while a null or empty state
     * gives just "3".
     */
    private fun makeCategoryId(eventCategory: Int, sessionState: String?) = buildString {
        append(eventCategory)
        if (!sessionState.isNullOrEmpty()) {
            append("\$\$$sessionState")
        }
    }

    /**
     * Inserts a row with count 1 the first time a device and category pair is seen, and otherwise
     * increments the existing row's count.
     */
    private suspend fun recordCategoryId(deviceUuid: String, eventCategory: Int, sessionState: String?): Unit = withContext(Dispatchers.IO) {
        val db = databaseHelper.writableDatabase
        val categoryId = makeCategoryId(eventCategory, sessionState)
        db.rawQuery(
            "SELECT * FROM category_record WHERE category_id=? AND device_uuid=?",
            arrayOf(categoryId, deviceUuid)
        ).use {
            if (it.count == 0) {
                db.insert(
                    "category_record",
                    null,
                    ContentValues().apply {
                        put("category_id", categoryId)
                        put("device_uuid", deviceUuid)
                        put("count", 1)
                    }
                )
            } else {
                it.moveToFirst()
                val id = it.getInt(it.getColumnIndex("id"))
                var count = it.getInt(it.getColumnIndex("count"))
                // The count saturates at `Int.MAX_VALUE` instead of wrapping to a negative number.
                if (count != Int.MAX_VALUE) {
                    count += 1
                }
                db.update(
                    "category_record",
                    ContentValues().apply {
                        put(
                            "count",
                            count
                        )
                    },
                    "id=$id",
                    null
                )
            }
        }
    }

    /**
     * Any exception other than a 4xx `DispatchException` propagates out, so the failing row and
     * every later row stay in the table for the retry.
     */
    private suspend fun flush(): Unit = withContext(Dispatchers.IO) {
        val db = databaseHelper.writableDatabase

        // The table is queried again after each pass so that rows inserted while a pass ran are
        // sent too; the loop ends only when a query finds no rows.
        while (true) {
            val cursor = db.rawQuery("SELECT * FROM event ORDER BY created_at", null)
            if (cursor.count == 0) {
                cursor.close()
                return@withContext
            }

            cursor.use {
                while (cursor.moveToNext()) {
                    val uuid = cursor.getString(cursor.getColumnIndex("uuid"))
                    val type = cursor.getInt(cursor.getColumnIndex("type"))
                    val createdAt = cursor.getLong(cursor.getColumnIndex("created_at"))
                    val body = cursor.getString(cursor.getColumnIndex("body"))
                    val event = Gson().fromJson(body, Event::class.java)

                    // Whenever event dispatch begins, flush time event gets updated.
                    val sentAt = System.currentTimeMillis()
                    event.requestedAt = sentAt

                    val session = event.session
                    if (session != null) {
                        val deviceUuid = event.device.uuid
                        val sessionState = session.state.value
                        // This is checked before `recordCategoryId` runs for the event, so the
                        // first event of a category on a device is flagged true and later ones
                        // false.
                        session.firstInCategory = !isCategoryRecordExist(deviceUuid, type, sessionState)
                    }

                    try {
                        dispatcher.dispatch(type, event)
                    } catch (e: DispatchException) {
                        // Client errors are dropped instead of retried
                        if (e.statusCode in 400..499) {
                            AirbridgeLog.logger.debug(
                                "IGNORED - ${EventType.from(type)} ($uuid) : ${e.message}"
                            )
                        } else {
                            throw e
                        }
                    }

                    // Remove from event table
                    db.delete("event", "uuid=?", arrayOf(uuid))
                    // Runs only after a successful or dropped dispatch, so a dropped 4xx event
                    // still counts toward its category.
                    recordCategoryId(event.device.uuid, type, event.session?.state?.value)

                    val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())

                    AirbridgeLog.logger.debug("FLUSHED - ${EventType.from(type)}" +
                                    " [$uuid] TRIGGERED AT [${dateFormat.format(Date(createdAt))}]" +
                                    " SENT AT [${dateFormat.format(Date(sentAt))}]")
                }
            }
        }
    }

    override suspend fun queue(type: EventType, event: Event) = withContext(Dispatchers.IO) {
        // Events queued before `start` are discarded, not stored.
        if (!started.get()) {
            return@withContext
        }
        val db = databaseHelper.writableDatabase
        val uuid = event.uuid
        val createdAt = event.createdAt
        val body = Gson().toJson(event)

        db.insert(
            "event",
            null,
            ContentValues().apply {
                put("uuid", uuid)
                put("created_at", createdAt)
                put("type", type.code)
                put("body", body)
            }
        )

        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())

        AirbridgeLog.logger.debug(
            "QUEUED - $type" +
                    (if (type == EventType.UNDEFINED) "(${event.session?.state?.value})" else "") +
                    " [${event.uuid}] TRIGGERED AT [${dateFormat.format(Date(createdAt))}]"
        )

        // Zero delay, but if a job is already active this only sets `flushAgain`.
        scheduleFlush(0L)
    }

    override fun cancel() {
        // The job's `runCatching` catches the resulting `CancellationException` and logs it, and
        // no retry is scheduled. `flushAgain` is left as it is.
        job?.cancel()
    }

    /**
     * Synchronized on the instance, which is the same lock the job takes when it clears `job`
     * after success.
     */
    @Synchronized
    private fun scheduleFlush(delay: Long) {
        // A running flush or retry is not replaced, so flushNow and queue never start a second
        // flush while one is pending; the request is kept for when it ends.
        if (job?.isActive == true) {
            flushAgain = true
            return
        }

        // Reached only when the old job is no longer active, so this cancel has no effect on
        // running work.
        job?.cancel()
        job = scope.launch {
            runCatching {
                delay(delay)

                // The delay runs before the lock is taken, so a waiting retry does not block
                // another job from flushing.
                mutex.withLock { flush() }

                // Success
                Backoff.reset()
                // Events queued after the last pass read the table are flushed now.
                synchronized(this@EventHandlerImpl) {
                    job = null
                    if (flushAgain) {
                        flushAgain = false
                        scheduleFlush(0L)
                    }
                }
            }.onFailure {
                // `flushAgain` is not cleared on failure, so a pending request is served after the
                // next successful flush.
                if (Backoff.isRetryable(it)) {
                    if (it is SSLPeerUnverifiedException) AirbridgeLog.logger.critical(it)

                    Backoff.recordFailure()
                    // This job is still active here; forget it so that the retry is scheduled.
                    job = null
                    // For example, after the third consecutive failure the retry waits 15000 ms.
                    scheduleFlush(Backoff.getDelay())
                } else {
                    // Non-retryable failures and cancellations end the job with no retry, and rows
                    // stay stored until the next `queue` or `flushNow`.
                    when (it) {
                        is CancellationException -> AirbridgeLog.logger.debug("Flushing queue job was cancelled")
                        else -> AirbridgeLog.logger.error(
                            it, "Something went wrong while flushing queue"
                        )
                    }
                }
            }
        }
    }

    override fun start() {
        if (started.getAndSet(true)) {
            return
        }

        // Only the first call to `start` reaches this line, because `getAndSet` returns true on
        // every later call.
        EventSender(context, this)
    }

    override fun flushNow() {
        // Sends stored rows now, or marks a rerun if a flush or retry is already pending.
        scheduleFlush(0L)
    }

    class LoggingExceptionHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        /**
         * Only sees exceptions outside the job's `runCatching`, which catches everything raised
         * inside it.
         */
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            AirbridgeLog.logger.critical(
                exception, "Unexpected exception emitted in event runner")
        }
    }

    /**
     * As an `object`, its failure count is shared by every `EventHandlerImpl` in the process.
     */
    private object Backoff {
        private const val BASE_DELAY_MS = 5000L
        private const val MAX_DELAY_MS = 30000L

        private var failures = 0

        fun getDelay(): Long {
            // The delay grows linearly with the failure count: 1 failure gives 5000 ms, 6 give
            // 30000 ms, and 7 give 35000 ms capped to 30000.
            return min(failures * BASE_DELAY_MS, MAX_DELAY_MS)
        }

        fun isRetryable(e: Throwable): Boolean {
            // `UnknownHostException`, `ConnectException` and `SSLPeerUnverifiedException` are all
            // `IOException` subclasses, so every I/O failure is retried.
            return e is DispatchException ||
                    e is UnknownHostException ||
                    e is ConnectException ||
                    e is IOException
        }

        fun recordFailure() {
            failures += 1
        }

        fun reset() {
            failures = 0
        }
    }
}
