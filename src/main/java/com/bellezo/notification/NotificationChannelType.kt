/*
 * Lists each notification channel with its id and its user-visible description.
 */
package com.bellezo.notification

/**
 * The app's notification channels; the channel's name is the entry's name.
 */
enum class NotificationChannelType(val id: String, val description: String) {
    DEFAULT("default", "General notifications"),
    ALARM("alarm", "Study alarm reminders")
}
