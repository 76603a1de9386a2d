package com.evvirio.nimrecord.data.transcripts

import android.content.Context
import com.evvirio.nimrecord.data.transcripts.db.TranscriptDatabase
import com.evvirio.nimrecord.data.transcripts.db.TranscriptEntry
import com.evvirio.nimrecord.data.transcripts.db.TranscriptSearchHit
import com.evvirio.nimrecord.data.transcripts.db.TranscriptState
import com.evvirio.nimrecord.data.transcripts.db.TranscriptWithSegments
import kotlinx.coroutines.flow.Flow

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

    /** Queues [displayName] for transcription in [language]; what an earlier run left is dropped. */
    suspend fun retry(context: Context, displayName: String, language: String) {
        val dao = db(context).transcriptDao()
        dao.deleteSegments(displayName)
        dao.upsert(TranscriptEntry(displayName, TranscriptState.QUEUED, null, language, System.currentTimeMillis(), null))
    }

    suspend fun delete(context: Context, displayName: String) {
        val dao = db(context).transcriptDao()
        dao.deleteSegments(displayName)
        dao.delete(displayName)
    }

    suspend fun deleteSummary(context: Context, displayName: String) = db(context).summaryDao().delete(displayName)

    fun transcript(context: Context, displayName: String): Flow<TranscriptRead.Read> =
        TranscriptRepositoryTranscriptInlinedMapClosure(db(context).transcriptDao().observe(displayName))

    fun statusesFor(context: Context, displayNames: List<String>): Flow<Map<String, TranscriptStatus>> =
        TranscriptRepositoryStatusesForInlinedMapClosure(db(context).transcriptDao().observeAll(), displayNames)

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
