package com.evvirio.nimrecord.services.recording

import android.content.Context
import com.evvirio.nimrecord.server.RecorderConnection
import com.evvirio.nimrecord.utils.AppLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** Asks the host again for the caller name at each of [VoipLateCaller.RETRY_DELAYS_MS]
 *  into the call and keeps the first one found in [VoipRecordingCoordinator.lateCaller]. */
internal class VoipRecordingCoordinatorAskAgainForCallerClosure(
    private val manual: Boolean,
    private val context: Context,
    private val callPackage: String
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        var waitedMs = 0L
        for (delayMs in VoipLateCaller.RETRY_DELAYS_MS) {
            delay(delayMs - waitedMs)
            waitedMs = delayMs
            if (!VoipRecordingCoordinator.recording) return
            val host = RecorderConnection.service ?: return
            // Re-read until the notification carries a caller; keep the first one found.
            val name = runCatching { host.voipCallerName(callPackage) }.getOrNull() ?: continue
            VoipRecordingCoordinator.lateCaller = name
            AppLogger.i("CV:VoipRec", "Caller name found ${delayMs / 1000} s into the call")
            // A caller on the ignore list, resolved only now, discards this recording
            // unless it was started manually.
            if (!manual && VoipIgnoredCallers.isIgnored(context, name)) {
                AppLogger.i(
                    "CV:VoipRec",
                    "The caller is on the ignore list; stopping and discarding this recording"
                )
                VoipRecordingCoordinator.discardAsIgnored = true
                VoipRecordingCoordinator.onCallEnded(context)
            }
            return
        }
        AppLogger.i(
            "CV:VoipRec",
            "No caller name on the call notification after ${waitedMs / 1000} s; the recording stays nameless"
        )
    }
}
