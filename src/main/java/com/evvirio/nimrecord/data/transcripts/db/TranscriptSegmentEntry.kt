package com.evvirio.nimrecord.data.transcripts.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** One timed piece of a transcript, with the speaker when it is known. */
@Entity(tableName = "transcript_segments", indices = [Index("displayName")])
data class TranscriptSegmentEntry(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val displayName: String,
    val startMs: Long,
    val endMs: Long,
    val text: String,
    val speaker: String?,
)
