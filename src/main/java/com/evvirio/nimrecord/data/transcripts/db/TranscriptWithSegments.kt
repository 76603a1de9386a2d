package com.evvirio.nimrecord.data.transcripts.db

import androidx.room.Embedded
import androidx.room.Relation

/** A transcript with all its segments. */
data class TranscriptWithSegments(
    @Embedded val transcript: TranscriptEntry,
    @Relation(parentColumn = "displayName", entityColumn = "displayName")
    val segments: List<TranscriptSegmentEntry>,
)
