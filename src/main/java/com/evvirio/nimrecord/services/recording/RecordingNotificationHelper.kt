package com.evvirio.nimrecord.services.recording

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import com.evvirio.nimrecord.R

/**
 * The notifications of call recording: the sticky while a call is recorded, the offer to record a
 * call, "call recorded" and a failed start.
 */
class RecordingNotificationHelper(private val context: Context) {

    private val manager = context.getSystemService(NotificationManager::class.java)!!

    /** The sticky of a call being recorded, with its flag and stop actions. */
    fun recording(number: String?): Notification = builder()
        .setContentTitle(context.getString(R.string.recording_title))
        .setContentText(number ?: context.getString(R.string.recording_unknown_caller))
        .setOngoing(true)
        .withAction(NotificationAction(R.drawable.ic_mic, context.getString(R.string.recording_action_flag), CallRecordingService.ACTION_FLAG))
        .withAction(NotificationAction(R.drawable.ic_mic, context.getString(R.string.recording_action_stop), CallRecordingService.ACTION_STOP))
        .build()

    /** Offers to record the call with [number] (auto-record is off for its direction). */
    fun offer(number: String?) {
        val record = NotificationAction(R.drawable.ic_mic, context.getString(R.string.recording_action_record), CallRecordingService.ACTION_START)
        manager.notify(
            OFFER_ID,
            builder()
                .setContentTitle(context.getString(R.string.recording_offer_title))
                .setContentText(number ?: context.getString(R.string.recording_unknown_caller))
                .setAutoCancel(true)
                .withAction(record, CallRecordingService.startIntent(context, number))
                .build(),
        )
    }

    fun cancelOffer() = manager.cancel(OFFER_ID)

    /** A call was recorded and catalogued. */
    fun showRecordingEnded() {
        manager.notify(
            ENDED_ID,
            builder()
                .setContentTitle(context.getString(R.string.recording_ended_title))
                .setContentText(context.getString(R.string.recording_ended_text))
                .setAutoCancel(true)
                .build(),
        )
    }

    /** A call could not be recorded; [message] says why. */
    fun showFailure(message: String) {
        manager.notify(
            FAILED_ID,
            builder()
                .setContentTitle(context.getString(R.string.recording_failed_title))
                .setContentText(message)
                .setAutoCancel(true)
                .build(),
        )
    }

    private fun builder(): Notification.Builder {
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, context.getString(R.string.recording_channel), NotificationManager.IMPORTANCE_LOW),
        )
        val open = context.packageManager.getLaunchIntentForPackage(context.packageName)
        return Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_mic)
            .setContentIntent(open?.let { PendingIntent.getActivity(context, 0, it, PendingIntent.FLAG_IMMUTABLE) })
    }

    /** Adds [action], which starts [CallRecordingService] with [intent]. */
    private fun Notification.Builder.withAction(
        action: NotificationAction,
        intent: Intent = Intent(context, CallRecordingService::class.java).setAction(action.intentAction),
    ): Notification.Builder {
        val pending = PendingIntent.getForegroundService(
            context, action.intentAction.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        return addAction(Notification.Action.Builder(Icon.createWithResource(context, action.icon), action.text, pending).build())
    }

    companion object {
        const val CHANNEL_ID = "call_recording"
        private const val OFFER_ID = 4721
        private const val ENDED_ID = 4722
        private const val FAILED_ID = 4723
    }
}
