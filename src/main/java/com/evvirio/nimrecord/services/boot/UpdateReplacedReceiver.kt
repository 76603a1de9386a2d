package com.evvirio.nimrecord.services.boot

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.evvirio.nimrecord.data.AppPreferences
import com.evvirio.nimrecord.data.RecordingState
import com.evvirio.nimrecord.integrations.adb.AdbShell
import com.evvirio.nimrecord.server.RecorderBackend
import com.evvirio.nimrecord.services.recording.DaemonKeepAliveService
import com.evvirio.nimrecord.system.updates.PostUpdateRecovery
import com.evvirio.nimrecord.utils.AppLogger
import kotlin.concurrent.thread

/**
 * After the app is updated in place, brings back what recording needs, as [PostUpdateRecovery.plan]
 * says: the shell grant, the keep-alive and the recorder (in Shizuku mode its user service).
 */
class UpdateReplacedReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_MY_PACKAGE_REPLACED) return
        val app = context.applicationContext
        val prefs = AppPreferences(app)
        if (prefs.recordingState != RecordingState.ACTIVE) {
            AppLogger.i(TAG, "Updated while recording is off; nothing to bring back")
            return
        }
        val plan = PostUpdateRecovery.plan(prefs.privilegedMode, AdbShell.hasWriteSecureSettings(app), prefs.isVoipRecordingEnabled)
        AppLogger.i(TAG, "Updated in place: $plan")
        val pending = goAsync()
        thread(name = "cv-update-recovery") {
            try {
                if (plan.healGrant) AdbShell.tryHealWriteSecureSettings(app)
                if (plan.restartKeepAlive) DaemonKeepAliveService.start(app)
                // Binding again with this version replaces a Shizuku recorder of the previous one.
                if (plan.ensureRecorder || plan.restartShizukuService) RecorderBackend.ensureRunning(app)
            } catch (e: Exception) {
                AppLogger.w(TAG, "Recovery after the update failed: ${e.message}")
            } finally {
                pending.finish()
            }
        }
    }

    private companion object {
        const val TAG = "CV:UpdateReplacedRecv"
    }
}
