package com.evvirio.nimrecord.data.transcripts.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One free-form note attached to a recording, keyed by the document's display
 * name.
 */
@Entity(tableName = "recording_notes")
data class RecordingNoteEntry(
    @PrimaryKey val displayName: String,
    val text: String,
    val updatedAt: Long = 0L,
)
