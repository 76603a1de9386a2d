package com.evvirio.nimrecord.summary

import com.evvirio.nimrecord.transcription.TranscriptionProgress
import com.evvirio.nimrecord.utils.AppLogger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

private const val TAG = "CV:SummaryWorker"
private const val TICK_MS = 400L

/**
 * Drives the in-app bar and the notification for a single summary run. Every tick the shown
 * percentage is recomputed from the [SummaryProgress] chunk anchor and time estimate, then published.
 */
internal class SummaryTicker(
    private val worker: SummaryWorker,
    private val shownPercent: Ref.IntRef,
    private val completedChunks: Ref.IntRef,
    private val totalChunks: Ref.IntRef,
    private val startedAt: Long,
    private val displayName: String
) {
    suspend fun tick(scope: CoroutineScope) {
        while (scope.isActive) {
            // Once the worker is stopped, ask the model to abort so the running turn returns.
            if (worker.isStopped) {
                AppLogger.i(TAG, "Stopped; asking the model to abort")
                SummaryEngine.requestAbort()
                // Returning ends ticking for good; nothing is published after the abort request.
                return
            }
            // Counts are read from the shared refs every tick, so chunks finished elsewhere show
            // up on the next pass.
            val anchor = SummaryProgress.chunkAnchor(completedChunks.element, totalChunks.element)
            val estimate = SummaryProgress.estimatedMs(totalChunks.element)
            // The value shown last is passed back in as previous, and the result is stored in the
            // same ref so the next tick builds on it.
            shownPercent.element = TranscriptionProgress.display(
                anchor = anchor,
                elapsedMs = System.currentTimeMillis() - startedAt,
                estimatedMs = estimate,
                previous = shownPercent.element
            )
            publish(worker, displayName, completedChunks, totalChunks, shownPercent.element)
            // A stop is noticed up to one tick, 400 ms, late.
            delay(TICK_MS)
        }
    }
}
