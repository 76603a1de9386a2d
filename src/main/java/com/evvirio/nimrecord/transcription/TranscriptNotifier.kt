package com.evvirio.nimrecord.transcription

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import com.evvirio.nimrecord.R
import com.evvirio.nimrecord.utils.AppLogger

/** The local notice of a finished transcript; the transcripts of one run share one notice. */
object TranscriptNotifier {
    private const val CHANNEL_ID = "transcripts"
    private const val STORED_ID = 7201
    private const val FAILED_ID = 7202

    @Volatile
    private var shade: TranscriptNotice.Shade? = null

    /** A new pipeline run starts a new notice. */
    fun startRun() {
        shade = null
    }

    fun announce(context: Context, displayName: String, outcome: TranscriptNotice.Outcome) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, context.getString(R.string.transcript_channel), NotificationManager.IMPORTANCE_DEFAULT),
        )
        val (id, title, text) = if (outcome == TranscriptNotice.Outcome.Failed) {
            Triple(FAILED_ID, context.getString(R.string.transcript_failed_title), displayName)
        } else {
            val next = TranscriptNotice.after(shade, displayName, outcome == TranscriptNotice.Outcome.StoredAndAudioDeleted)
            shade = next
            val title = if (next.count > 1) {
                context.getString(R.string.transcript_ready_count, next.count)
            } else {
                context.getString(R.string.transcript_ready_title)
            }
            val text = when {
                next.displayName == null -> null
                next.audioDeleted -> context.getString(R.string.transcript_ready_audio_deleted, next.displayName)
                else -> next.displayName
            }
            Triple(STORED_ID, title, text)
        }
        val open = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?.let { PendingIntent.getActivity(context, id, it, PendingIntent.FLAG_IMMUTABLE) }
        val notification = Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_mic)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        runCatching { manager.notify(id, notification) }
            .onFailure { AppLogger.w("CV:TranscriptNotifier", "Could not post the transcript notice: ${it.message}") }
    }
}
