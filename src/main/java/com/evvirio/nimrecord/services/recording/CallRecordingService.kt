package com.evvirio.nimrecord.services.recording

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.core.app.ServiceCompat
import com.evvirio.nimrecord.R
import com.evvirio.nimrecord.data.AppPreferences
import com.evvirio.nimrecord.data.RecordingState
import com.evvirio.nimrecord.server.RecorderBackend
import com.evvirio.nimrecord.server.RecorderConnection
import com.evvirio.nimrecord.utils.AppLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Records carrier calls. [CallStateReceiver] starts it when a call goes off-hook or rings (or the user
 * takes up the offer to record); it has the recorder record the call into the recording folder until the
 * call ends or the user stops it. Its sticky holds [SharedStatusNotice] meanwhile.
 */
class CallRecordingService : Service() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mutex = Mutex()
    private val notifications by lazy { RecordingNotificationHelper(this) }

    @Volatile
    private var engine: AudioRecordingEngine? = null
    private var sticky: Notification? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val number = intent?.getStringExtra(EXTRA_NUMBER)
        val starting = intent?.action == ACTION_START
        // Started as a foreground service, it shows its sticky at once, whatever it was started for.
        val shown = sticky.takeUnless { starting } ?: notifications.recording(number).also { sticky = it }
        ServiceCompat.startForeground(this, SharedStatusNotice.ID, shown, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        when (intent?.action) {
            ACTION_START -> {
                isActive = true
                SharedStatusNotice.claim(shown)
                notifications.cancelOffer()
                scope.launch { mutex.withLock { begin(number) } }
            }
            ACTION_FLAG -> engine?.let { PendingFlags.add(it.elapsedMs()) } ?: run { if (!isActive) finish() }
            ACTION_STOP -> scope.launch { mutex.withLock { end() } }
        }
        return START_NOT_STICKY
    }

    private fun begin(number: String?) {
        if (engine != null) return
        try {
            if (!RecorderBackend.ensureRunning(this)) {
                throw PipelineInitializationException(getString(R.string.recording_failed_no_recorder), "The recorder is not running")
            }
            // A carrier call has the audio path to itself.
            runCatching { RecorderConnection.service?.setVoipSuspended(true) }
            // Flags given while it starts already count for this recording.
            val starting = AudioRecordingEngine(this)
            engine = starting
            starting.start(number)
            signal(R.string.recording_title)
            scope.launch { while (engine === starting && !starting.handOffOnDropout()) delay(DROPOUT_CHECK_MS) }
        } catch (e: PipelineInitializationException) {
            engine = null
            runCatching { RecorderConnection.service?.setVoipSuspended(false) }
            AppLogger.w(TAG, "Call not recorded: ${e.message}", e.cause)
            notifications.showFailure(e.userFriendlyMessage)
            finish()
        }
    }

    private fun end() {
        val finished = engine ?: return finish()
        engine = null
        val file = finished.stop()
        runCatching { RecorderConnection.service?.setVoipSuspended(false) }
        AppLogger.i(TAG, "Call recorded: ${finished.name} (${finished.elapsedMs() / 1000} s, ${PendingFlags.count()} flags)")
        if (file != null) scope.launch(block = CallRecordingServiceOnCallEndedClosure(applicationContext, file, finished.name!!, finished.format.fileMime))
        signal(R.string.recording_ended_title)
        finish()
        // Recording was switched off during this call: the recorder is retired now that it has landed.
        if (AppPreferences(this).recordingState == RecordingState.STOPPED) RecordingSwitch.tearDown(this)
    }

    /** Tells the user a recording started or stopped, as the settings ask: a short vibration, a pop-up [message]. */
    private fun signal(@StringRes message: Int) {
        val prefs = AppPreferences(this)
        if (prefs.isVibrationEnabled) {
            getSystemService(Vibrator::class.java)?.vibrate(VibrationEffect.createOneShot(VIBRATION_MS, VibrationEffect.DEFAULT_AMPLITUDE))
        }
        if (prefs.isShowToastsEnabled) Handler(Looper.getMainLooper()).post { Toast.makeText(this, message, Toast.LENGTH_SHORT).show() }
    }

    private fun finish() {
        stopForeground(STOP_FOREGROUND_REMOVE)
        SharedStatusNotice.release()
        isActive = false
        stopSelf()
    }

    override fun onDestroy() {
        engine?.let {
            engine = null
            it.stop()
            runCatching { RecorderConnection.service?.setVoipSuspended(false) }
        }
        super.onDestroy()
    }

    companion object {
        const val ACTION_START = "com.evvirio.nimrecord.action.RECORD_CALL"
        const val ACTION_STOP = "com.evvirio.nimrecord.action.STOP_RECORDING"
        const val ACTION_FLAG = "com.evvirio.nimrecord.action.FLAG_RECORDING"
        private const val EXTRA_NUMBER = "number"
        private const val TAG = "CV:CallRecording"
        private const val VIBRATION_MS = 150L
        /** How often a recording call's audio is checked for a dropout. */
        private const val DROPOUT_CHECK_MS = 1_000L

        /** True from the start of a recording until the service has finished it. */
        @Volatile
        var isActive = false
            private set

        fun startIntent(context: Context, number: String?): Intent =
            Intent(context, CallRecordingService::class.java).setAction(ACTION_START).putExtra(EXTRA_NUMBER, number)

        fun start(context: Context, number: String?) {
            context.startForegroundService(startIntent(context, number))
        }

        fun stop(context: Context) {
            context.startForegroundService(Intent(context, CallRecordingService::class.java).setAction(ACTION_STOP))
        }
    }
}
