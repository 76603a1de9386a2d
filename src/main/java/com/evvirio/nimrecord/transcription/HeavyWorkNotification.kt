package com.evvirio.nimrecord.transcription

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.annotation.StringRes
import androidx.work.ForegroundInfo
import com.evvirio.nimrecord.R

/** The quiet ongoing notification a long on-device job runs in the foreground under. */
object HeavyWorkNotification {
    private const val CHANNEL_ID = "heavy_work"
    private const val NOTIFICATION_ID = 7102

    fun forWork(
        context: Context,
        @StringRes textRes: Int,
    ): ForegroundInfo {
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, context.getString(R.string.heavy_work_channel), NotificationManager.IMPORTANCE_LOW),
        )
        val notification =
            Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_mic)
                .setContentTitle(context.getString(textRes))
                .setOngoing(true)
                .build()
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundInfo(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            ForegroundInfo(NOTIFICATION_ID, notification)
        }
    }
}
