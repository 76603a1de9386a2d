package com.evvirio.nimrecord.data.recordings

import com.evvirio.nimrecord.transcription.TranscriptionLengthLimit

/**
 * What confirming an imported recording's length leads to next.
 *
 * Kept as pure policy over the duration and the model's presence; the flow reads these facts and
 * acts accordingly.
 */
object ImportFollowUp {

    private const val MS_PER_MINUTE = 60_000L

    fun after(durationMs: Long, isModelInstalled: Boolean): Step = when {
        // Length is checked first, so a recording that is too long says so even when no model is
        // installed.
        TranscriptionLengthLimit.isTooLong(durationMs) ->
            Step.TooLong((durationMs / MS_PER_MINUTE).toInt())
        !isModelInstalled -> Step.NoModel
        else -> Step.AskLanguage
    }

    sealed interface Step {
        /** Transcribe it now: on-device model present and the length is workable. */
        data object AskLanguage : Step

        /** Usable, but on-device transcription needs a model that is not installed yet. */
        data object NoModel : Step

        /** On-device transcription will not take it at all. */
        data class TooLong(val minutes: Int) : Step
    }
}
