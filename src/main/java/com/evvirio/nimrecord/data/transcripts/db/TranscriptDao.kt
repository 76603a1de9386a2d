package com.evvirio.nimrecord.data.transcripts.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

/** Transcription jobs and the segments they produced. */
@Dao
interface TranscriptDao {
    @Query("SELECT * FROM transcripts WHERE displayName = :displayName")
    suspend fun findTranscript(displayName: String): TranscriptEntry?

    /** Live transcript of [displayName] with its segments; null while there is none. */
    @Transaction
    @Query("SELECT * FROM transcripts WHERE displayName = :displayName")
    fun observe(displayName: String): Flow<TranscriptWithSegments?>

    /** Every transcript, most recently changed first. */
    @Query("SELECT * FROM transcripts ORDER BY updatedAt DESC")
    fun observeAll(): Flow<List<TranscriptEntry>>

    @Upsert
    suspend fun upsert(entry: TranscriptEntry)

    @Insert
    suspend fun insertSegments(segments: List<TranscriptSegmentEntry>)

    @Query("DELETE FROM transcript_segments WHERE displayName = :displayName")
    suspend fun deleteSegments(displayName: String)

    @Query("DELETE FROM transcripts WHERE displayName = :displayName")
    suspend fun delete(displayName: String)

    /** Segments whose text matches the full-text [query]. */
    @Query(
        "SELECT s.displayName AS displayName, s.startMs AS startMs, s.text AS snippet " +
            "FROM transcript_segments AS s JOIN transcript_segments_fts AS f ON f.docid = s.rowid " +
            "WHERE transcript_segments_fts MATCH :query ORDER BY s.displayName, s.startMs",
    )
    suspend fun searchSegments(query: String): List<TranscriptSearchHit>
}
