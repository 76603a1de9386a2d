package com.evvirio.nimrecord.services.recording

/**
 * A single action shown in a notification: an icon, its label and the
 * intent action fired when it is tapped.
 */
internal data class NotificationAction(
    val icon: Int,
    val text: String,
    val intentAction: String,
)
