package com.evvirio.nimrecord.services.recording

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.ServiceCompat
import com.evvirio.nimrecord.R
import com.evvirio.nimrecord.data.AppPreferences
import com.evvirio.nimrecord.data.RecordingState
import com.evvirio.nimrecord.integrations.adb.AdbShell
import com.evvirio.nimrecord.integrations.adb.WifiState
import com.evvirio.nimrecord.integrations.adb.WirelessDebuggingEnable
import com.evvirio.nimrecord.integrations.adb.WirelessDebuggingEnableGate
import com.evvirio.nimrecord.server.RecorderBackend
import com.evvirio.nimrecord.server.RecorderConnection
import com.evvirio.nimrecord.utils.AppLogger
import kotlin.concurrent.thread

/**
 * Keeps the app's process up while recording is on, so a call finds the recorder ready, and brings
 * the recorder back whenever it is gone ([DaemonRecoveryPolicy], one attempt at a time through
 * [RewarmGate]). Its standby notice shares [SharedStatusNotice.ID] with the call-recording sticky.
 */
class DaemonKeepAliveService : Service() {

    private val rewarm = RewarmGate(stuckAfterMs = STUCK_AFTER_MS, throttleMs = THROTTLE_MS)
    private val notifications by lazy { getSystemService(NotificationManager::class.java)!! }
    private val onReleased: () -> Unit = { notifications.notify(SharedStatusNotice.ID, standby()) }
    private var watcher: Thread? = null

    @Volatile
    private var running = false
    private var shownConnected: Boolean? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        SharedStatusNotice.onReleased = onReleased
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        ServiceCompat.startForeground(
            this, SharedStatusNotice.ID, SharedStatusNotice.contentForKeepAlive(standby()),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
        )
        val prefs = AppPreferences(this)
        if (!KeepAlivePolicy.shouldRun(prefs.privilegedMode, prefs.isVoipRecordingEnabled)) {
            AppLogger.i(TAG, "Not needed in ${prefs.privilegedMode} mode")
            stopSelf()
            return START_NOT_STICKY
        }
        if (watcher?.isAlive != true) {
            running = true
            watcher = thread(isDaemon = true, name = "cv-keep-alive") { watch() }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        running = false
        watcher?.interrupt()
        if (SharedStatusNotice.onReleased === onReleased) SharedStatusNotice.onReleased = null
        super.onDestroy()
    }

    private fun watch() {
        try {
            if (RecorderConnection.isConnected()) VoipCaptureController.sync(this)
            while (running) {
                val prefs = AppPreferences(this)
                if (prefs.isWirelessDebuggingEnforced && KeepAlivePolicy.mayUseAdb(prefs.privilegedMode)) keepWirelessDebuggingOn()
                if (prefs.recordingState == RecordingState.ACTIVE && !RecorderConnection.isConnected()) reconnect()
                refreshNotice()
                Thread.sleep(CHECK_MS)
            }
        } catch (_: InterruptedException) {
        }
    }

    /** "Keep wireless debugging on": turns it back on when it went off, then connects to adbd again. */
    private fun keepWirelessDebuggingOn() {
        val gate = WirelessDebuggingEnableGate.decide(
            alreadyOn = AdbShell.isWirelessDebuggingEnabled(this),
            hasGrant = AdbShell.hasWriteSecureSettings(this),
            wifi = WifiState.of(this),
            enforced = true,
        )
        if (gate != WirelessDebuggingEnable.WRITE) return
        AdbShell.enableWirelessDebugging(this)
        AppLogger.i(TAG, "Wireless debugging was off: turned it back on (adbd ${if (AdbShell.ensureConnected(this)) "connected" else "not reached"})")
    }

    /** One attempt to bring the recorder back; over ADB, first the way to adbd. */
    private fun reconnect() {
        if (!rewarm.tryEnter(System.currentTimeMillis(), force = false)) return
        try {
            val prefs = AppPreferences(this)
            if (KeepAlivePolicy.mayUseAdb(prefs.privilegedMode)) {
                val step = recovery.nextStep(
                    wirelessDebuggingEnabled = AdbShell.isWirelessDebuggingEnabled(this),
                    usbDebuggingEnabled = AdbShell.isUsbDebuggingEnabled(this),
                    loopbackArmed = prefs.isOfflineRecordingEnabled,
                )
                when (step) {
                    RecoveryStep.RESTORE_WIRELESS_DEBUGGING -> {
                        AppLogger.w(TAG, "No way to adbd: wireless debugging is off and offline recording isn't armed")
                        recovery.onAttemptFailed()
                        return
                    }
                    RecoveryStep.REBUILD_CONNECTION -> AdbShell.disconnect()
                    RecoveryStep.CONNECT -> Unit
                }
            }
            if (RecorderBackend.ensureRunning(this)) {
                recovery.onAttemptSucceeded()
                AppLogger.i(TAG, "The recorder is back")
                VoipCaptureController.sync(this)
            } else {
                recovery.onAttemptFailed()
            }
        } finally {
            rewarm.leave()
        }
    }

    /** Posts the standby notice again when the connection changed, or when another channel's notice is left on its id. */
    private fun refreshNotice() {
        if (SharedStatusNotice.isHeldByRecording) return
        val connected = RecorderConnection.isConnected()
        val posted = notifications.activeNotifications.firstOrNull { it.id == SharedStatusNotice.ID }?.notification?.channelId
        if (connected != shownConnected || SharedStatusNotice.isStale(posted, CHANNEL_ID)) {
            shownConnected = connected
            notifications.notify(SharedStatusNotice.ID, standby())
        }
    }

    private fun standby(): Notification {
        notifications.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.keep_alive_channel), NotificationManager.IMPORTANCE_MIN),
        )
        val open = packageManager.getLaunchIntentForPackage(packageName)
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_mic)
            .setContentTitle(getString(R.string.keep_alive_title))
            .setContentText(getString(if (RecorderConnection.isConnected()) R.string.keep_alive_connected else R.string.keep_alive_waiting))
            .setOngoing(true)
            .setContentIntent(open?.let { PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE) })
            .build()
    }

    companion object {
        private const val TAG = "CV:KeepAlive"
        private const val CHANNEL_ID = "recorder_status"
        private const val CHECK_MS = 15_000L
        private const val STUCK_AFTER_MS = 120_000L
        private const val THROTTLE_MS = 10_000L

        /** One policy for the process, so Home can show when reconnecting is stuck. */
        val recovery = DaemonRecoveryPolicy()

        fun start(context: Context) {
            context.startForegroundService(Intent(context, DaemonKeepAliveService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, DaemonKeepAliveService::class.java))
        }
    }
}
