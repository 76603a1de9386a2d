package com.evvirio.nimrecord.data.transcripts.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A recording the user starred. */
@Entity(tableName = "recording_favourites")
data class RecordingFavouriteEntry(
    @PrimaryKey val displayName: String,
)
