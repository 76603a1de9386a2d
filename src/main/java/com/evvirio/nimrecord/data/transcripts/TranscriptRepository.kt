package com.evvirio.nimrecord.data.transcripts

import android.content.Context
import com.evvirio.nimrecord.data.transcripts.db.TranscriptDatabase
import com.evvirio.nimrecord.data.transcripts.db.TranscriptEntry
import com.evvirio.nimrecord.data.transcripts.db.TranscriptSearchHit
import com.evvirio.nimrecord.data.transcripts.db.TranscriptSegmentEntry
import com.evvirio.nimrecord.data.transcripts.db.TranscriptState
import com.evvirio.nimrecord.data.transcripts.db.TranscriptWithSegments
import androidx.room.withTransaction
import com.evvirio.nimrecord.transcription.TranscriptSegment
import com.evvirio.nimrecord.transcription.TranscriptionScheduler
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

/** Recordings' transcripts and summaries in [TranscriptDatabase]. */
object TranscriptRepository {

    /** The library page a search runs on, and what it searches. */
    enum class PageIndex {
        /** The recordings' notes. */
        RECORDINGS,
        TRANSCRIPTS,
        SUMMARIES,
    }

    sealed interface TranscriptRead {
        /** The transcript with its segments; null while there is none. */
        data class Read(val transcript: TranscriptWithSegments?) : TranscriptRead
    }

    private fun db(context: Context) = TranscriptDatabase.get(context)

    /** Queues [displayName] for transcription in [language] and starts the run; what an earlier run left is dropped. */
    suspend fun retry(context: Context, displayName: String, language: String) {
        val dao = db(context).transcriptDao()
        dao.deleteSegments(displayName)
        dao.upsert(TranscriptEntry(displayName, TranscriptState.QUEUED, null, language, System.currentTimeMillis(), null))
        TranscriptionScheduler.transcribeQueued(context)
    }

    suspend fun find(context: Context, displayName: String): TranscriptEntry? = db(context).transcriptDao().findTranscript(displayName)

    /** Every transcript job, most recently changed first. */
    suspend fun entries(context: Context): List<TranscriptEntry> = db(context).transcriptDao().observeAll().first()

    /** Sets [displayName]'s job to [state], keeping its segments. */
    suspend fun setState(context: Context, displayName: String, state: TranscriptState, modelId: String?, language: String?, errorMessage: String? = null) =
        db(context).transcriptDao().upsert(TranscriptEntry(displayName, state, modelId, language, System.currentTimeMillis(), errorMessage))

    /** Stores [segments] as [displayName]'s finished transcript, in place of any earlier one. */
    suspend fun store(context: Context, displayName: String, modelId: String, language: String?, segments: List<TranscriptSegment>) {
        val database = db(context)
        database.withTransaction {
            val dao = database.transcriptDao()
            dao.deleteSegments(displayName)
            dao.insertSegments(segments.map { TranscriptSegmentEntry(displayName = displayName, startMs = it.startMs, endMs = it.endMs, text = it.text, speaker = null) })
            dao.upsert(TranscriptEntry(displayName, TranscriptState.DONE, modelId, language, System.currentTimeMillis(), null))
        }
    }

    suspend fun delete(context: Context, displayName: String) {
        val dao = db(context).transcriptDao()
        dao.deleteSegments(displayName)
        dao.delete(displayName)
    }

    suspend fun deleteSummary(context: Context, displayName: String) = db(context).summaryDao().delete(displayName)

    fun transcript(context: Context, displayName: String): Flow<TranscriptRead.Read> =
        TranscriptRepositoryTranscriptMapClosure(db(context).transcriptDao().observe(displayName))

    fun statusesFor(context: Context, displayNames: List<String>): Flow<Map<String, TranscriptStatus>> =
        TranscriptRepositoryStatusesForMapClosure(db(context).transcriptDao().observeAll(), displayNames)

    /** The rows of [index] matching [query], each with its first hit's excerpt. */
    suspend fun searchPage(context: Context, index: PageIndex, query: String): Map<String, PageSearch.Excerpt> {
        val fts = PageSearch.ftsQuery(query) ?: return emptyMap()
        val hits: List<TranscriptSearchHit> = when (index) {
            PageIndex.RECORDINGS -> db(context).noteDao().searchNotes(fts)
            PageIndex.TRANSCRIPTS -> db(context).transcriptDao().searchSegments(fts)
            PageIndex.SUMMARIES -> db(context).summaryDao().searchSummaries(fts)
        }
        return buildMap {
            for (hit in hits) if (hit.displayName !in this) put(hit.displayName, PageSearch.excerpt(hit.snippet, query, hit.startMs))
        }
    }
}
