package com.evvirio.nimrecord.data.transcripts

import com.evvirio.nimrecord.data.transcripts.db.TranscriptState
import com.evvirio.nimrecord.data.transcripts.export.TranscriptFormat

/** Which actions a library row offers, by page and transcript state. */
object LibraryRowActions {

    enum class Page { Transcripts, Summaries }

    /** The row menu's actions. */
    data class Menu(val canShare: Boolean, val canSave: Boolean, val canDelete: Boolean)

    /**
     * A finished transcript can be shared and saved. A running one can't be deleted while its recording
     * is there to finish it; without the recording it is dropped like any other.
     */
    fun forTranscript(state: TranscriptState?, hasRecording: Boolean): Menu {
        val done = state == TranscriptState.DONE
        return Menu(canShare = done, canSave = done, canDelete = state != TranscriptState.RUNNING || !hasRecording)
    }

    /** Transcripts save with their times as subtitles too; summaries have no times. */
    fun formatsFor(page: Page): List<TranscriptFormat> = when (page) {
        Page.Transcripts -> listOf(TranscriptFormat.TEXT, TranscriptFormat.MARKDOWN, TranscriptFormat.SRT)
        Page.Summaries -> listOf(TranscriptFormat.TEXT, TranscriptFormat.MARKDOWN)
    }
}
