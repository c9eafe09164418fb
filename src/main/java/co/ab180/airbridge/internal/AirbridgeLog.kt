/*
 * Runs the SDK's single shared logger. Each entry is printed to logcat under the tag "Airbridge"
 * only when its priority reaches the current level. Every entry, whatever its level, is also
 * handed to each registered appender.
 */
package co.ab180.airbridge.internal

import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The SDK's log. Entries at or above the level are printed to android.util.Log; every entry goes to
 * each appender, which picks what it keeps.
 */
internal object AirbridgeLog {
    private const val TAG = "Airbridge"

    val logger = Logger()

    fun error(throwable: Throwable, message: String) = logger.error(throwable, message)

    abstract class LogTree {
        abstract fun log(priority: Int, tag: String?, message: String, throwable: Throwable?)
    }

    class Logger {
        /**
         * Volatile, so a level set on one thread is seen by the threads that are logging.
         */
        @Volatile
        private var logLevel = Log.INFO
        /**
         * CopyOnWriteArrayList lets an appender be added while another thread is iterating in
         * log().
         */
        private val appenders = CopyOnWriteArrayList<LogTree>()

        fun setLogLevel(level: Int) {
            logLevel = level
        }

        fun addAppender(tree: LogTree) {
            appenders.add(tree)
        }

        /**
         * A null message is logged as the text "null".
         */
        fun debug(message: String?) = log(Log.DEBUG, message.toString(), null)

        fun info(message: String) = log(Log.INFO, message, null)

        fun error(throwable: Throwable, message: String = throwable.toString()) = log(Log.ERROR, message, throwable)

        fun critical(throwable: Throwable, message: String = throwable.toString()) = log(Log.ASSERT, message, throwable)

        private fun log(priority: Int, message: String, throwable: Throwable?) {
            // The level gates only the logcat output. For example, at level INFO (4) a DEBUG (3)
            // entry is not printed, but the appenders still receive it.
            if (priority >= logLevel) {
                Log.println(priority, TAG, if (throwable == null) message else message + "\n" + Log.getStackTraceString(throwable))
            }
            appenders.forEach { it.log(priority, TAG, message, throwable) }
        }
    }
}
