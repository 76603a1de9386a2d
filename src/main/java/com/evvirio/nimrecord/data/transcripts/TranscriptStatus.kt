package com.evvirio.nimrecord.data.transcripts

import com.evvirio.nimrecord.data.transcripts.db.TranscriptState

/**
 * Status of a recording's transcript, mapped from
 * [TranscriptState]; NONE means
 * there is no state.
 */
enum class TranscriptStatus {
    NONE,
    QUEUED,
    RUNNING,
    DONE,
    FAILED;

    companion object {
        /**
         * Exhaustive when without else, so adding a TranscriptState constant fails compilation
         * until it gets a mapping here.
         */
        fun of(state: TranscriptState?): TranscriptStatus =
            when (state) {
                null -> NONE
                TranscriptState.QUEUED -> QUEUED
                TranscriptState.RUNNING -> RUNNING
                TranscriptState.DONE -> DONE
                TranscriptState.FAILED -> FAILED
            }
    }
}
