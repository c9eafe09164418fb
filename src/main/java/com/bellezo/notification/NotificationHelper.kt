/*
 * Registers one notification channel per NotificationChannelType entry and posts local
 * notifications that open MainActivity with a "tapUrl" extra. createChannel should run before
 * posting, because from API 26 the system drops a notification whose channel id is not registered.
 * showAlarmNotification only supplies fixed text and the ALARM channel to showLocalNotification.
 * Every post reuses notification id 1 and PendingIntent request code 0, so each one replaces the
 * previous notification and its tap intent.
 */
package com.bellezo.notification

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.bellezo.MainActivity
import com.bellezo.R

object NotificationHelper {
    fun createChannel(context: Context) {
        // Channels exist only from API 26. Older devices skip this block and rely on the builder
        // priority set in showLocalNotification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannelType.values().forEach {
                // Every type gets IMPORTANCE_HIGH, so its notifications may show as heads-up.
                // Calling this again with an existing id does not override settings the user has
                // changed.
                val channel =
                        NotificationChannel(
                                it.id,
                                it.name,
                                NotificationManager.IMPORTANCE_HIGH
                        )
                channel.description = it.description
                channel.setShowBadge(true)
                // Public visibility shows the full title and text on the lock screen.
                channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC

                val notificationManager =
                        context.getSystemService(Context.NOTIFICATION_SERVICE) as
                                NotificationManager
                notificationManager.createNotificationChannel(channel)
            }
        }
    }

    fun showAlarmNotification(context: Context) {
        val title = "공부친구"
        val content = "지금 공부해서 나와의 약속을 지키고 성공해봐요👍"
        showLocalNotification(
                context = context,
                title = title,
                text = content,
                channel = NotificationChannelType.ALARM,
                tapUrl = "mathking://alarm",
                intentClearTop = false
        )
    }

    @SuppressLint("UnspecifiedImmutableFlag")
    fun showLocalNotification(
        context: Context,
        title: String,
        text: String,
        channel: NotificationChannelType = NotificationChannelType.DEFAULT,
        tapUrl: String = "",
        intentClearTop: Boolean = false
    ) {
        val intent = Intent(context, MainActivity::class.java)
        // With intentClearTop, the task is wiped and MainActivity starts fresh. Otherwise an
        // already running MainActivity is brought to the top, activities above it are cleared, and
        // it receives this intent as a new intent instead of being recreated.
        intent.flags =
                if (intentClearTop) {
                    (Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                } else {
                    (Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                }
        // The extra is always set, even when the caller leaves tapUrl at its default.
        intent.putExtra("tapUrl", tapUrl)

        // FLAG_IMMUTABLE exists only from API 23. CANCEL_CURRENT drops any earlier intent with the
        // same request code 0, so the new tapUrl and flags are delivered.
        val pendingIntent: PendingIntent =
                PendingIntent.getActivity(
                        context,
                        0,
                        intent,
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_CANCEL_CURRENT
                        else PendingIntent.FLAG_CANCEL_CURRENT
                )

        // PRIORITY_MAX matters only before API 26; newer versions take importance from the
        // channel. Auto-cancel removes the notification once it is tapped.
        val notification =
                NotificationCompat.Builder(context, channel.id)
                        .setSmallIcon(R.drawable.notification_icon)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setColor(context.resources.getColor(R.color.colorPrimary))
                        .setAutoCancel(true)
                        .setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setContentIntent(pendingIntent)
                        .build()

        with(NotificationManagerCompat.from(context)) {
            // Fixed id: a new notification replaces the previous one.
            notify(1, notification)
        }
    }
}
