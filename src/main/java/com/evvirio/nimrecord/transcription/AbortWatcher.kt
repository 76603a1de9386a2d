package com.evvirio.nimrecord.transcription

import android.os.SystemClock

import com.evvirio.nimrecord.utils.AppLogger

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Every 400 ms publishes the current progress while the worker runs.
 * Once the worker is stopped, asks the transcription engine to abort
 * and returns.
 */
internal suspend fun CoroutineScope.abortWatcher(
    worker: TranscriptionWorker,
    tracker: TranscriptionProgressTracker,
    latestCompleted: Ref.IntRef,
    latestTotal: Ref.IntRef,
    latestCurrent: Ref.ObjectRef<String>
) {
    while (isActive) {
        // Checked before publishing, so no progress is sent once the worker is stopped; returning
        // ends the watcher right after the abort request.
        if (worker.isStopped) {
            AppLogger.i("CV:TranscriptionWorker", "Stopped; asking whisper to abort")
            TranscriptionEngine.requestAbort()
            return
        }
        val percent = tracker.percent(
            nativeProgress = TranscriptionEngine.progressPercent(),
            nowMs = SystemClock.elapsedRealtime()
        )
        worker.publishProgress(latestCompleted, latestTotal, latestCurrent, percent)
        // If the scope is cancelled, delay throws and the loop ends without calling requestAbort.
        delay(400)
    }
}
