package com.evvirio.nimrecord.data.transcripts.db

import androidx.room.Entity
import androidx.room.Index

/** A moment flagged during a call, [atMs] from the start of the recording. */
@Entity(tableName = "recording_flags", primaryKeys = ["displayName", "atMs"], indices = [Index("displayName")])
data class RecordingFlagEntry(
    val displayName: String,
    val atMs: Long,
)
