package com.evvirio.nimrecord.data.transcripts.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A display label, with an optional subtitle, for a recording. */
@Entity(tableName = "recording_labels")
data class RecordingLabelEntry(
    @PrimaryKey val displayName: String,
    val label: String,
    val subtitle: String?,
)
