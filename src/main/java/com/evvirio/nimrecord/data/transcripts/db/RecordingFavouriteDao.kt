package com.evvirio.nimrecord.data.transcripts.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/** Starred recordings. */
@Dao
interface RecordingFavouriteDao {
    /** Live names of every starred recording. */
    @Query("SELECT displayName FROM recording_favourites")
    fun observeAll(): Flow<List<String>>

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun add(entry: RecordingFavouriteEntry)

    @Query("DELETE FROM recording_favourites WHERE displayName = :displayName")
    suspend fun remove(displayName: String)
}
