/*
 * Describes one row of the recordings table, keyed by displayName; the location, size and duration
 * fields default to null, and lastModified defaults to 0.
 */
package com.evvirio.nimrecord.data.recordings.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "recordings")
data class RecordingEntry(
        @PrimaryKey val displayName: String,
        val localUri: String? = null,
        val driveUri: String? = null,
        val localSizeBytes: Long? = null,
        val driveSizeBytes: Long? = null,
        val lastModified: Long = 0L,
        val durationSeconds: Long? = null,
)
