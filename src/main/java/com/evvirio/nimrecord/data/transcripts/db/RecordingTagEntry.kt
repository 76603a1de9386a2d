package com.evvirio.nimrecord.data.transcripts.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Persisted filing tag for a recording. */
@Entity(tableName = "recording_tags")
data class RecordingTagEntry(
    @PrimaryKey val displayName: String,
    val tag: String,
)
