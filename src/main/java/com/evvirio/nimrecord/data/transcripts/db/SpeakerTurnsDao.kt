/*
 * Stores and reads speaker turn rows for recordings by display name, and lists the most recently
 * updated rows first.
 */
package com.evvirio.nimrecord.data.transcripts.db

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

@Dao
interface SpeakerTurnsDao {
    /**
     * Inserts the row, or replaces the stored row that has the same primary key.
     */
    @Upsert
    suspend fun upsert(entry: SpeakerTurnsEntry)

    @Query("SELECT * FROM speaker_turns WHERE displayName = :displayName LIMIT 1")
    suspend fun turnsFor(displayName: String): SpeakerTurnsEntry?

    @Query("SELECT * FROM speaker_turns ORDER BY updatedAt DESC LIMIT :limit")
    suspend fun recentObservations(limit: Int): List<SpeakerTurnsEntry>

    /**
     * Only rows whose outgoing column equals 1 are listed.
     */
    @Query("SELECT * FROM speaker_turns WHERE outgoing = 1 ORDER BY updatedAt DESC LIMIT :limit")
    suspend fun recentOutgoing(limit: Int): List<SpeakerTurnsEntry>

    /**
     * Deleting a name with no rows changes nothing.
     */
    @Query("DELETE FROM speaker_turns WHERE displayName = :displayName")
    suspend fun deleteFor(displayName: String)
}
