package com.evvirio.nimrecord.data.transcripts.db

import androidx.room.Entity
import androidx.room.Index

/** Persisted filing tag for a recording. */
@Entity(tableName = "recording_tags", primaryKeys = ["displayName", "tag"], indices = [Index("tag")])
data class RecordingTagEntry(
    val displayName: String,
    val tag: String,
)
