package com.evvirio.nimrecord.data.transcripts.db

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

/** A recording's note and its cached waveform. */
@Dao
interface RecordingNoteDao {
    @Upsert
    suspend fun upsertNote(entry: RecordingNoteEntry)

    @Upsert
    suspend fun upsertWaveform(entry: RecordingWaveformEntry)

    @Query("SELECT * FROM recording_notes WHERE displayName = :displayName")
    fun observeNote(displayName: String): Flow<RecordingNoteEntry?>

    @Query("SELECT * FROM recording_notes WHERE displayName = :displayName")
    suspend fun note(displayName: String): RecordingNoteEntry?

    /** Notes whose text matches the full-text [query]; a note has no position, so startMs is 0. */
    @Query(
        "SELECT n.displayName AS displayName, 0 AS startMs, n.text AS snippet " +
            "FROM recording_notes AS n JOIN recording_notes_fts AS f ON f.docid = n.rowid " +
            "WHERE recording_notes_fts MATCH :query",
    )
    suspend fun searchNotes(query: String): List<TranscriptSearchHit>

    /** The cached peaks ([com.evvirio.nimrecord.data.waveform.Waveform.encode]), or null. */
    @Query("SELECT peaks FROM recording_waveforms WHERE displayName = :displayName")
    suspend fun waveform(displayName: String): String?

    @Query("DELETE FROM recording_notes WHERE displayName = :displayName")
    suspend fun deleteNote(displayName: String)

    @Query("DELETE FROM recording_waveforms WHERE displayName = :displayName")
    suspend fun deleteWaveform(displayName: String)
}
