package com.evvirio.nimrecord.data.transcripts.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TranscriptDatabaseTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val db: TranscriptDatabase get() = TranscriptDatabase.get(ctx)

    /** A file without Room's identity row makes Room check all 13 tables, FTS ones included, on open. */
    @Test fun opensAndPassesSchemaValidation() = runBlocking {
        assertFalse(TranscriptDatabase.exists(ctx))
        Room.databaseBuilder(ctx, TranscriptDatabase::class.java, "transcripts.db").build().apply {
            transcriptDao().findTranscript("x")
            close()
        }
        assertTrue(TranscriptDatabase.exists(ctx))
        SQLiteDatabase.openDatabase(ctx.getDatabasePath("transcripts.db").path, null, SQLiteDatabase.OPEN_READWRITE)
            .use { it.execSQL("DROP TABLE room_master_table") }
        assertNull(db.transcriptDao().findTranscript("x"))
    }

    @Test fun transcriptWithSegmentsRoundTrips() = runBlocking {
        val dao = db.transcriptDao()
        val queued = TranscriptEntry("A.m4a", TranscriptState.QUEUED, null, null, 1, null)
        dao.upsert(queued)
        assertEquals(queued, dao.findTranscript("A.m4a"))
        val segments = listOf(
            TranscriptSegmentEntry(displayName = "A.m4a", startMs = 0, endMs = 900, text = "hello", speaker = "A"),
            TranscriptSegmentEntry(displayName = "A.m4a", startMs = 900, endMs = 2000, text = "hi there", speaker = null),
            TranscriptSegmentEntry(displayName = "B.m4a", startMs = 0, endMs = 10, text = "other", speaker = null),
        )
        dao.insertSegments(segments)
        for (state in TranscriptState.values()) {
            dao.upsert(queued.copy(state = state, modelId = "base", language = "es", updatedAt = 2, errorMessage = "e"))
            assertEquals(state, dao.findTranscript("A.m4a")!!.state)
        }
        dao.upsert(TranscriptEntry("B.m4a", TranscriptState.DONE, "tiny", "en", 3, null))
        val read = dao.observe("A.m4a").first()!!
        assertEquals("base", read.transcript.modelId)
        assertEquals(segments.take(2), read.segments.map { it.copy(id = 0) })
        assertEquals(listOf("B.m4a", "A.m4a"), dao.observeAll().first().map { it.displayName })
        dao.deleteSegments("A.m4a")
        assertEquals(emptyList<TranscriptSegmentEntry>(), dao.observe("A.m4a").first()!!.segments)
        dao.delete("A.m4a")
        assertNull(dao.findTranscript("A.m4a"))
        assertNull(dao.observe("A.m4a").first())
    }

    @Test fun tagsFlagsAndFavouritesRoundTrip() = runBlocking {
        val tags = db.tagDao()
        tags.add(RecordingTagEntry("A.m4a", "work"))
        tags.add(RecordingTagEntry("A.m4a", "Family"))
        tags.add(RecordingTagEntry("A.m4a", "work"))
        tags.add(RecordingTagEntry("B.m4a", "work"))
        assertEquals(listOf("Family", "work"), tags.tagsFor("A.m4a"))
        assertEquals(listOf("Family", "work"), tags.observeFor("A.m4a").first())
        assertEquals(listOf(TagCount("work", 2), TagCount("Family", 1)), tags.observeAll().first())
        assertEquals(setOf("A.m4a", "B.m4a"), tags.observeTagged("work").first().toSet())
        assertEquals(3, tags.observeAllAssignments().first().size)
        // Renaming onto a tag the recording already has leaves a single row.
        tags.renameEverywhere("Family", "work")
        assertEquals(listOf("work"), tags.tagsFor("A.m4a"))
        tags.remove("B.m4a", "work")
        assertEquals(listOf("work"), tags.allTags())
        tags.deleteEverywhere("work")
        tags.add(RecordingTagEntry("C.m4a", "x"))
        tags.deleteFor("C.m4a")
        assertEquals(emptyList<String>(), tags.allTags())

        val flags = db.flagDao()
        flags.addAll(listOf(RecordingFlagEntry("A.m4a", 3000), RecordingFlagEntry("A.m4a", 1000), RecordingFlagEntry("A.m4a", 1000)))
        assertEquals(listOf(1000L, 3000L), flags.observeFor("A.m4a").first())
        flags.remove("A.m4a", 1000)
        assertEquals(listOf(3000L), flags.observeFor("A.m4a").first())

        val favourites = db.favouriteDao()
        favourites.add(RecordingFavouriteEntry("A.m4a"))
        favourites.add(RecordingFavouriteEntry("A.m4a"))
        favourites.add(RecordingFavouriteEntry("B.m4a"))
        assertEquals(setOf("A.m4a", "B.m4a"), favourites.observeAll().first().toSet())
        favourites.remove("A.m4a")
        assertEquals(listOf("B.m4a"), favourites.observeAll().first())
    }

    @Test fun notesWaveformSummaryAndTurnsRoundTrip() = runBlocking {
        val notes = db.noteDao()
        notes.upsertNote(RecordingNoteEntry("A.m4a", "first", 1))
        notes.upsertNote(RecordingNoteEntry("A.m4a", "second", 2))
        assertEquals(RecordingNoteEntry("A.m4a", "second", 2), notes.note("A.m4a"))
        assertEquals("second", notes.observeNote("A.m4a").first()!!.text)
        notes.deleteNote("A.m4a")
        assertNull(notes.note("A.m4a"))
        notes.upsertWaveform(RecordingWaveformEntry("A.m4a", "1,2", 1))
        notes.upsertWaveform(RecordingWaveformEntry("A.m4a", "3,4", 2))
        assertEquals("3,4", notes.waveform("A.m4a"))
        notes.deleteWaveform("A.m4a")
        assertNull(notes.waveform("A.m4a"))

        val summaries = db.summaryDao()
        val summary = CallSummaryEntry("A.m4a", "{}", "qwen", 5, "plain text")
        summaries.upsert(summary)
        summaries.upsert(summary.copy(document = "{\"a\":1}"))
        assertEquals(summary.copy(document = "{\"a\":1}"), summaries.summary("A.m4a"))
        assertEquals("{\"a\":1}", summaries.observe("A.m4a").first()!!.document)
        summaries.delete("A.m4a")
        assertNull(summaries.observe("A.m4a").first())

        val turns = db.speakerTurnsDao()
        turns.upsert(SpeakerTurnsEntry("A.m4a", "0:A", true, "a_far", 1))
        turns.upsert(SpeakerTurnsEntry("B.m4a", "0:B", false, "b_far", 3))
        turns.upsert(SpeakerTurnsEntry("C.m4a", "0:A", true, "unknown", 2))
        turns.upsert(SpeakerTurnsEntry("A.m4a", "0:A;500:B", true, "a_far", 4))
        assertEquals("0:A;500:B", turns.turnsFor("A.m4a")!!.turns)
        assertEquals(listOf("A.m4a", "B.m4a"), turns.recentObservations(2).map { it.displayName })
        assertEquals(listOf("A.m4a", "C.m4a"), turns.recentOutgoing(5).map { it.displayName })
        turns.deleteFor("A.m4a")
        assertNull(turns.turnsFor("A.m4a"))
    }

    /** The FTS tables follow their content tables through Room's sync triggers. */
    @Test fun fullTextSearchFindsNotesSegmentsAndSummaries() = runBlocking {
        val notes = db.noteDao()
        notes.upsertNote(RecordingNoteEntry("A.m4a", "Call the plumber tomorrow", 1))
        notes.upsertNote(RecordingNoteEntry("B.m4a", "nothing here", 1))
        assertEquals(listOf(TranscriptSearchHit("A.m4a", 0, "Call the plumber tomorrow")), notes.searchNotes("plumber"))
        notes.upsertNote(RecordingNoteEntry("A.m4a", "Call the electrician", 2))
        assertEquals(emptyList<TranscriptSearchHit>(), notes.searchNotes("plumber"))

        val transcripts = db.transcriptDao()
        transcripts.insertSegments(listOf(
            TranscriptSegmentEntry(displayName = "A.m4a", startMs = 0, endMs = 900, text = "good morning", speaker = null),
            TranscriptSegmentEntry(displayName = "A.m4a", startMs = 4200, endMs = 6000, text = "the factura is overdue", speaker = "B"),
        ))
        assertEquals(listOf(TranscriptSearchHit("A.m4a", 4200, "the factura is overdue")), transcripts.searchSegments("FACTURA"))
        transcripts.deleteSegments("A.m4a")
        assertEquals(emptyList<TranscriptSearchHit>(), transcripts.searchSegments("factura"))

        db.summaryDao().upsert(CallSummaryEntry("A.m4a", "{}", "qwen", 5, "Payment agreed for Friday"))
        assertEquals(listOf("A.m4a"), db.summaryDao().searchSummaries("friday").map { it.displayName })
    }
}
