package com.evvirio.nimrecord.data.transcripts.db

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

/** Stored call summaries. */
@Dao
interface CallSummaryDao {
    @Query("SELECT * FROM call_summaries WHERE displayName = :displayName")
    suspend fun summary(displayName: String): CallSummaryEntry?

    @Query("SELECT * FROM call_summaries WHERE displayName = :displayName")
    fun observe(displayName: String): Flow<CallSummaryEntry?>

    @Upsert
    suspend fun upsert(entry: CallSummaryEntry)

    @Query("DELETE FROM call_summaries WHERE displayName = :displayName")
    suspend fun delete(displayName: String)

    /** Summaries whose search text matches the full-text [query]. */
    @Query(
        "SELECT c.displayName AS displayName, 0 AS startMs, c.searchText AS snippet " +
            "FROM call_summaries AS c JOIN call_summaries_fts AS f ON f.docid = c.rowid " +
            "WHERE call_summaries_fts MATCH :query",
    )
    suspend fun searchSummaries(query: String): List<TranscriptSearchHit>
}
