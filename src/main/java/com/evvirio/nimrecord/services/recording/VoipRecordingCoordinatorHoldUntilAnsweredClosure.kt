package com.evvirio.nimrecord.services.recording

import android.content.Context
import com.evvirio.nimrecord.server.RecorderConnection
import com.evvirio.nimrecord.utils.AppLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Holds the app-call recording's encoding until the call is answered, polling the
 * host every 500 ms, and releases it once [VoipAnswerHold.decide] says so.
 */
internal class VoipRecordingCoordinatorHoldUntilAnsweredClosure(
    private val context: Context,
    private val callPackage: String
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val start = System.currentTimeMillis()
        // Stays set once the host has reported 0 for this call.
        var seenUnanswered = false
        var polls = 0
        while (VoipRecordingCoordinator.recording) {
            val answered = runCatching { RecorderConnection.service?.voipCallAnswered(callPackage) }.getOrNull()
            val elapsed = System.currentTimeMillis() - start
            polls++
            if (answered != null && answered == 0) seenUnanswered = true
            val release = VoipAnswerHold.decide(answered, elapsed, seenUnanswered) ==
                VoipAnswerHold.Decision.RELEASE
            if (release) {
                if (VoipRecordingCoordinator.heldForAnswer) {
                    VoipRecordingCoordinator.holdEncode(context, false)
                    val reason = when {
                        answered == 1 -> "call answered"
                        elapsed >= VoipAnswerHold.MAX_HOLD_MS ->
                            "held ${elapsed / 1000}s without an answer"
                        answered == null -> "the host has no answer to give (older daemon?)"
                        answered == -1 ->
                            "this app's notification shows no call timer"
                        else -> "no call notification appeared within ${elapsed / 1000}s"
                    }
                    AppLogger.i("CV:VoipRec", "App-call recording released after $polls polls: $reason (${elapsed}ms)")
                } else {
                    AppLogger.i("CV:VoipRec", "App-call recording not held: ${when {
                        answered == 1 -> "call answered"
                        elapsed >= VoipAnswerHold.MAX_HOLD_MS -> "held ${elapsed / 1000}s without an answer"
                        answered == null -> "the host has no answer to give (older daemon?)"
                        answered == -1 -> "this app's notification shows no call timer"
                        else -> "no call notification appeared within ${elapsed / 1000}s"
                    }}")
                }
                return
            }
            if (!VoipRecordingCoordinator.heldForAnswer) {
                // Hold encoding until the call is answered.
                VoipRecordingCoordinator.holdEncode(context, true)
                AppLogger.i("CV:VoipRec", "App-call recording held until the call is answered")
            }
            delay(VoipAnswerHold.POLL_MS)
        }
    }
}
