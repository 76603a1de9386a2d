package com.evvirio.nimrecord.data.recordings.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/** The parts each merged recording was made of. */
@Dao
interface MergePartDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(parts: List<MergePartEntry>)

    /** Parts of [mergedName], in play order. */
    @Query("SELECT * FROM merge_parts WHERE mergedName = :mergedName ORDER BY position")
    suspend fun partsFor(mergedName: String): List<MergePartEntry>

    @Query("DELETE FROM merge_parts WHERE mergedName = :mergedName")
    suspend fun deleteFor(mergedName: String)

    /** Names of every recording that was merged into another one. */
    @Query("SELECT DISTINCT partName FROM merge_parts")
    suspend fun allMergedNames(): List<String>
}
