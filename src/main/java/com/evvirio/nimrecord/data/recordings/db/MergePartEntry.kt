package com.evvirio.nimrecord.data.recordings.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index

/**
 * One part of a merged recording: where the source recording [sourceDisplayName] sits
 * inside [mergedName], in frames and microseconds, so the merge can be undone.
 */
@Entity(tableName = "merge_parts", primaryKeys = ["mergedName", "position"], indices = [Index("partName")])
data class MergePartEntry(
    val mergedName: String,
    val position: Int,
    @ColumnInfo(name = "partName") val sourceDisplayName: String,
    val frameStart: Long,
    val frameCount: Long,
    val startTimeUs: Long,
    val durationUs: Long,
    @ColumnInfo(name = "originalLastModified") val sourceLastModified: Long,
    val encoderDelayUs: Long,
    val encoderPaddingUs: Long,
)
