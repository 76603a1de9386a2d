package com.evvirio.nimrecord.transcription

/**
 * What happened to the transcript of one finished dictation, as the user sees it.
 * Pure and Android-free: this holds the decision and the cumulative/coalescing
 * wording only.
 */
object TranscriptNotice {

    enum class Outcome { Stored, StoredAndAudioDeleted, Failed }

    /** The shade one completed job leaves, given what this pipeline run already did. */
    data class Shade(val count: Int, val displayName: String?, val audioDeleted: Boolean)

    /**
     * Fold another completed transcription into the shade. [previous] is null
     * on the first success of a pipeline run, which keeps the display name and
     * audio-deleted flag. Later successes coalesce: only the count grows, and
     * the shade carries no display name.
     */
    fun after(previous: Shade?, displayName: String, audioDeleted: Boolean = false): Shade {
        /**
         * First success of a run starts the count at 1 and keeps this job's name and flag.
         */
        if (previous == null) return Shade(1, displayName, audioDeleted)
        /**
         * Coalesced shade: count grows by one (a count of 2 becomes 3), while display name and
         * audio-deleted flag reset regardless of arguments.
         */
        return Shade(previous.count + 1, null, false)
    }
}
