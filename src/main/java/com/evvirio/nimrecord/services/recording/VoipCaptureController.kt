package com.evvirio.nimrecord.services.recording

import android.content.Context
import com.evvirio.nimrecord.data.AppPreferences
import com.evvirio.nimrecord.data.RecordingState
import com.evvirio.nimrecord.server.RecorderBackend
import com.evvirio.nimrecord.server.RecorderConnection
import com.evvirio.nimrecord.utils.AppLogger

/** Keeps the recorder's app-call capture as the settings ask. */
object VoipCaptureController {

    /**
     * Arms the recorder's app-call capture (and follows app calls) while app-call recording is on and
     * recording is active; disarms it otherwise. Blocking; true when capture ends up as asked.
     */
    fun sync(context: Context): Boolean {
        val prefs = AppPreferences(context)
        if (!prefs.isVoipRecordingEnabled || prefs.recordingState != RecordingState.ACTIVE) {
            VoipRecordingCoordinator.unwatch(context)
            runCatching { RecorderConnection.service?.disarmVoipCapture() }
            return true
        }
        val armed = RecorderBackend.ensureRunning(context) &&
            runCatching { RecorderConnection.service?.armVoipCapture() }.getOrNull() == true
        if (armed) VoipRecordingCoordinator.watch(context)
        AppLogger.i("CV:VoipRec", "App-call capture ${if (armed) "armed" else "could not be armed"}")
        return armed
    }
}
