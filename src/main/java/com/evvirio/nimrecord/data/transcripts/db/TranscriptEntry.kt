package com.evvirio.nimrecord.data.transcripts.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** The transcription job of one recording, keyed by the document's display name. */
@Entity(tableName = "transcripts")
data class TranscriptEntry(
    @PrimaryKey val displayName: String,
    val state: TranscriptState,
    val modelId: String?,
    val language: String?,
    val updatedAt: Long,
    val errorMessage: String?,
)
