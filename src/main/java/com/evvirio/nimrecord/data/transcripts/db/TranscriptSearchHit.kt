package com.evvirio.nimrecord.data.transcripts.db

/** A full-text match: the recording, where in it ([startMs]), and the matching text. */
data class TranscriptSearchHit(
    val displayName: String,
    val startMs: Long,
    val snippet: String,
)
