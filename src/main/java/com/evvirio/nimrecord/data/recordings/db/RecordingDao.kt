package com.evvirio.nimrecord.data.recordings.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

/** The recording catalog: one row per recording, with its device and Drive copies. */
@Dao
interface RecordingDao {
    @Query("SELECT * FROM recordings")
    suspend fun all(): List<RecordingEntry>

    @Query("SELECT * FROM recordings WHERE displayName = :displayName")
    suspend fun get(displayName: String): RecordingEntry?

    /** Rows holding a device or Drive copy at [uri]. */
    @Query("SELECT * FROM recordings WHERE localUri = :uri OR driveUri = :uri")
    suspend fun withCopy(uri: String): List<RecordingEntry>

    @Query("SELECT COUNT(*) FROM recordings")
    suspend fun count(): Int

    @Upsert
    suspend fun upsert(entry: RecordingEntry)

    /** First import of a folder scan; rows already present are kept. */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertAll(entries: List<RecordingEntry>)

    @Query("DELETE FROM recordings WHERE displayName = :displayName")
    suspend fun delete(displayName: String)

    /** Live copies of every recording, for the home list's catalog watch. */
    @Query("SELECT displayName, localUri, driveUri FROM recordings")
    fun observeCopies(): Flow<List<RecordingCopies>>
}
