package com.evvirio.nimrecord.services.recording

import android.content.Context
import com.evvirio.nimrecord.data.AppPreferences
import com.evvirio.nimrecord.data.RecordingState
import com.evvirio.nimrecord.server.BackendChoice
import com.evvirio.nimrecord.server.RecorderBackend
import com.evvirio.nimrecord.server.RecorderConnection
import com.evvirio.nimrecord.utils.AppLogger

/**
 * The one place recording is switched on and off — the master recording switch,
 * driven for example by the quick-settings tile.
 *
 * Turning recording on starts the [DaemonKeepAliveService] and brings the recorder
 * daemon up; turning it off stops the keep-alive and retires that daemon.
 */
object RecordingSwitch {

    /**
     * Set recording [to] the given state. Idempotent — a no-op when already there,
     * so a double tap can't tear down twice.
     */
    fun apply(context: Context, to: RecordingState) {
        val prefs = AppPreferences(context)
        val from = prefs.recordingState
        // The check is against the persisted value, so a second click that computed the same
        // target before this one saved it does nothing.
        if (from == to) return

        // Persist the new state before acting on it.
        prefs.recordingState = to
        AppLogger.i(TAG, "Master recording switch: $from -> $to")

        when (to) {
            // Stop: release the keep-alive and tear the daemon down.
            RecordingState.STOPPED -> tearDown(context)
            // Start: the keep-alive is started unconditionally, the daemon
            // attach is best-effort.
            RecordingState.ACTIVE -> bringUp(context)
        }
    }

    /**
     * A failure to stop the keep-alive is only logged; the daemon teardown below still runs.
     */
    internal fun tearDown(context: Context) {
        try { DaemonKeepAliveService.stop(context) } catch (e: Throwable) {
            AppLogger.w(TAG, "Could not stop the keep-alive: ${e.message}")
        }
        // Never pull the daemon out from under a call being recorded — the turn-off
        // takes effect once that recording lands.
        val recording = try { RecorderConnection.service?.isRecording == true } catch (_: Throwable) { false }
        // An unbound service or a failing query counts as not recording, so the teardown goes
        // ahead.
        if (recording) {
            AppLogger.i(TAG, "Stop requested during a recording — leaving the daemon to finish this call")
            return
        }
        // The backend is read from the preference as it is now, not as it was when recording
        // started.
        when (BackendChoice.of(AppPreferences(context).privilegedMode)) {
            // Retire the Shizuku-hosted daemon.
            BackendChoice.SHIZUKU ->
                RecorderBackend.retireShizukuService("the user stopped recording")
            // On ADB, just destroy the running daemon.
            BackendChoice.ADB -> try {
                RecorderConnection.service?.destroy()
            } catch (e: Throwable) {
                AppLogger.w(TAG, "Could not stop the daemon: ${e.message}")
            }
        }
    }

    private fun bringUp(context: Context) {
        // Started synchronously, before the thread, so the keep-alive runs even if the attach
        // below fails or hangs.
        DaemonKeepAliveService.start(context)
        // The daemon attach is best-effort and reported; only once it is up is the
        // keep-alive started again.
        Thread({
            // A throw counts as not up, which skips the second start.
            val up = try { RecorderBackend.ensureRunning(context) } catch (e: Throwable) {
                AppLogger.w(TAG, "Could not bring up the recorder on start: ${e.message}")
                false
            }
            if (up) {
                // A failure here is swallowed because the first start has already run.
                try { DaemonKeepAliveService.start(context) } catch (_: Throwable) {}
            }
        }, "cv-recorder-start").apply { isDaemon = true }.start()
    }

    private const val TAG = "CV:RecordingSwitch"
}
