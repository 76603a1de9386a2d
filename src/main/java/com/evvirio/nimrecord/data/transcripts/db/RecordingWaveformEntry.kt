package com.evvirio.nimrecord.data.transcripts.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Cached downsampled amplitude peaks for a recording's waveform.
 */
@Entity(tableName = "recording_waveforms")
data class RecordingWaveformEntry(
    @PrimaryKey val displayName: String,
    val peaks: String,
    val updatedAt: Long = 0L,
)
