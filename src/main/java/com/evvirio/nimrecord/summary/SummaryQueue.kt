/*
 * Decides why a summary cannot start yet for a named recording. blockerFor gathers the transcript
 * state, segment count and engine running flags from the database and engines, then passes them to
 * the pure blocker check, which returns the first failing condition or null.
 */
package com.evvirio.nimrecord.summary

import android.content.Context
import com.evvirio.nimrecord.data.transcripts.db.TranscriptDatabase
import com.evvirio.nimrecord.data.transcripts.db.TranscriptState
import com.evvirio.nimrecord.transcription.TranscriptionEngine
import kotlinx.coroutines.flow.first

/**
 * Answers "why can't a summary start now?" for a recording, so callers can
 * share the same edge cases.
 */
object SummaryQueue {
    suspend fun blockerFor(
        context: Context,
        displayName: String,
        isModelInstalled: Boolean,
    ): SummaryBlocker? {
        // Checking existence first reports NO_TRANSCRIPT without opening the database.
        if (!TranscriptDatabase.exists(context)) return SummaryBlocker.NO_TRANSCRIPT
        val database = TranscriptDatabase.get(context)
        val transcript = database.transcriptDao().findTranscript(displayName)
        // Segments are loaded only for a DONE transcript; other states keep 0, which blocker never
        // reaches because the state checks come first.
        val segmentCount = if (transcript?.state == TranscriptState.DONE) {
            // Takes one emission of the observed transcript; a null transcript or segment list
            // counts as 0.
            database.transcriptDao().observe(displayName).first()?.segments?.size ?: 0
        } else {
            0
        }
        return blocker(
            state = transcript?.state,
            segmentCount = segmentCount,
            isModelInstalled = isModelInstalled,
            isTranscribing = TranscriptionEngine.isRunning,
            isSummarising = SummaryEngine.isRunning(),
            isAlreadySummarised = database.summaryDao().summary(displayName) != null,
        )
    }

    /** Pure state model deciding what blocks a summary; null means nothing does. */
    fun blocker(
        state: TranscriptState?,
        segmentCount: Int,
        isModelInstalled: Boolean,
        isTranscribing: Boolean,
        isSummarising: Boolean,
        isAlreadySummarised: Boolean,
    ): SummaryBlocker? = when {
        // Order sets priority, e.g. a DONE transcript with 0 segments while transcribing reports
        // TRANSCRIPT_EMPTY, not TRANSCRIBING.
        state == null -> SummaryBlocker.NO_TRANSCRIPT
        state != TranscriptState.DONE -> SummaryBlocker.TRANSCRIPT_UNFINISHED
        segmentCount <= 0 -> SummaryBlocker.TRANSCRIPT_EMPTY
        !isModelInstalled -> SummaryBlocker.MODEL_MISSING
        isTranscribing -> SummaryBlocker.TRANSCRIBING
        isSummarising -> SummaryBlocker.SUMMARISING
        else -> null
    }
}
