package com.evvirio.nimrecord.summary

/** Why a summary cannot start now for a recording (see [SummaryQueue.blockerFor]). */
enum class SummaryBlocker {
    NO_TRANSCRIPT,
    TRANSCRIPT_UNFINISHED,
    TRANSCRIPT_EMPTY,
    MODEL_MISSING,
    TRANSCRIBING,
    SUMMARISING,
}
