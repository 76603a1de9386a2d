package com.evvirio.nimrecord.data.transcripts.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/** Moments flagged during calls. */
@Dao
interface RecordingFlagDao {
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun addAll(entries: List<RecordingFlagEntry>)

    @Query("DELETE FROM recording_flags WHERE displayName = :displayName AND atMs = :atMs")
    suspend fun remove(displayName: String, atMs: Long)

    /** Live flag offsets of [displayName], in order. */
    @Query("SELECT atMs FROM recording_flags WHERE displayName = :displayName ORDER BY atMs")
    fun observeFor(displayName: String): Flow<List<Long>>
}
