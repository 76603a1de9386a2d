package com.evvirio.nimrecord.data.transcripts

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.WorkManagerTestInitHelper
import com.evvirio.nimrecord.data.ChannelMap
import com.evvirio.nimrecord.data.transcripts.db.CallSummaryEntry
import com.evvirio.nimrecord.data.transcripts.db.TranscriptDatabase
import com.evvirio.nimrecord.data.transcripts.db.TranscriptEntry
import com.evvirio.nimrecord.data.transcripts.db.TranscriptSegmentEntry
import com.evvirio.nimrecord.data.transcripts.db.TranscriptState
import com.evvirio.nimrecord.data.waveform.RecordingExtrasRepository
import com.evvirio.nimrecord.data.waveform.Waveform
import com.evvirio.nimrecord.server.speakers.SpeakerChannel
import com.evvirio.nimrecord.server.speakers.SpeakerTurn
import com.evvirio.nimrecord.testing.PhoneStorage
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LibraryRepositoriesTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val db get() = TranscriptDatabase.get(ctx)

    @Test fun tagsFavouritesFlagsAndNotesRoundTrip() = runBlocking {
        TagRepository.add(ctx, "a.m4a", "  Work   trips ")
        TagRepository.add(ctx, "b.m4a", "work TRIPS")
        TagRepository.add(ctx, "b.m4a", "Family")
        TagRepository.add(ctx, "b.m4a", "   ")
        assertEquals(mapOf("a.m4a" to setOf("Work trips"), "b.m4a" to setOf("Work trips", "Family")), TagRepository.assignments(ctx).first())
        // Renaming onto another tag's name merges the two; a case change alone is a rename.
        TagRepository.rename(ctx, "Family", "WORK trips")
        assertEquals(mapOf("a.m4a" to setOf("Work trips"), "b.m4a" to setOf("Work trips")), TagRepository.assignments(ctx).first())
        TagRepository.rename(ctx, "Work trips", "work trips")
        TagRepository.remove(ctx, "a.m4a", "work trips")
        assertEquals(mapOf("b.m4a" to setOf("work trips")), TagRepository.assignments(ctx).first())
        TagRepository.deleteEverywhere(ctx, "work trips")
        assertEquals(emptyMap<String, Set<String>>(), TagRepository.assignments(ctx).first())

        FavouriteRepository.toggle(ctx, "a.m4a", isFavourite = false)
        FavouriteRepository.toggle(ctx, "b.m4a", isFavourite = false)
        FavouriteRepository.toggle(ctx, "a.m4a", isFavourite = true)
        assertEquals(listOf("b.m4a"), FavouriteRepository.favourites(ctx).first())

        FlagRepository.save(ctx, "a.m4a", listOf(4000L, 1500L, 4000L))
        FlagRepository.remove(ctx, "a.m4a", 4000L)
        assertEquals(listOf(1500L), db.flagDao().observeFor("a.m4a").first())

        RecordingExtrasRepository.saveNote(ctx, "a.m4a", "Call back on Monday")
        assertEquals("Call back on Monday", db.noteDao().note("a.m4a")!!.text)
        RecordingExtrasRepository.saveNote(ctx, "a.m4a", "  ")
        assertNull(db.noteDao().note("a.m4a"))
    }

    @Test fun transcriptsAreQueuedReadSearchedAndDeleted() = runBlocking {
        val dao = db.transcriptDao()
        dao.upsert(TranscriptEntry("a.m4a", TranscriptState.DONE, "base", "es", 1, null))
        dao.insertSegments(listOf(
            TranscriptSegmentEntry(displayName = "a.m4a", startMs = 0, endMs = 900, text = "Hola, soy Ana", speaker = "A"),
            TranscriptSegmentEntry(displayName = "a.m4a", startMs = 1000, endMs = 2000, text = "Quedamos el lunes en la oficina", speaker = "B"),
        ))
        db.summaryDao().upsert(CallSummaryEntry("a.m4a", "{}", "m", 1, "Meeting on Monday"))
        RecordingExtrasRepository.saveNote(ctx, "b.m4a", "Invoice for Monday")

        assertEquals(2, TranscriptRepository.transcript(ctx, "a.m4a").first().transcript!!.segments.size)
        assertEquals(PageSearch.Excerpt("Quedamos el lunes en la oficina", 1000), TranscriptRepository.searchPage(ctx, TranscriptRepository.PageIndex.TRANSCRIPTS, "lun").getValue("a.m4a"))
        assertEquals(setOf("a.m4a"), TranscriptRepository.searchPage(ctx, TranscriptRepository.PageIndex.SUMMARIES, "monday").keys)
        assertEquals(setOf("b.m4a"), TranscriptRepository.searchPage(ctx, TranscriptRepository.PageIndex.RECORDINGS, "\"monday").keys)
        assertEquals(emptyMap<String, PageSearch.Excerpt>(), TranscriptRepository.searchPage(ctx, TranscriptRepository.PageIndex.TRANSCRIPTS, " \" "))

        // The run that retry starts is the transcription tests' own: WorkManager takes it and runs nothing.
        val idle = java.util.concurrent.Executor { }
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx, Configuration.Builder().setExecutor(idle).setTaskExecutor(idle).build())
        TranscriptRepository.retry(ctx, "a.m4a", "en")
        assertEquals(TranscriptStatus.QUEUED, TranscriptRepository.statusesFor(ctx, listOf("a.m4a", "c.m4a")).first()["a.m4a"])
        assertEquals(TranscriptStatus.NONE, TranscriptRepository.statusesFor(ctx, listOf("a.m4a", "c.m4a")).first()["c.m4a"])
        assertEquals(0, TranscriptRepository.transcript(ctx, "a.m4a").first().transcript!!.segments.size)
        assertEquals("en", dao.findTranscript("a.m4a")!!.language)

        TranscriptRepository.delete(ctx, "a.m4a")
        TranscriptRepository.deleteSummary(ctx, "a.m4a")
        assertNull(TranscriptRepository.transcript(ctx, "a.m4a").first().transcript)
        assertNull(db.summaryDao().summary("a.m4a"))
    }

    @Test fun rowMenusFollowTheTranscriptState() {
        assertEquals(LibraryRowActions.Menu(true, true, true), LibraryRowActions.forTranscript(TranscriptState.DONE, true))
        assertEquals(LibraryRowActions.Menu(false, false, false), LibraryRowActions.forTranscript(TranscriptState.RUNNING, true))
        assertTrue(LibraryRowActions.forTranscript(TranscriptState.RUNNING, false).canDelete)
        assertFalse(LibraryRowActions.forTranscript(null, true).canShare)
    }

    @Test fun speakerTurnsAreStoredWithTheFirstSpeakersMap() = runBlocking {
        val turns = listOf(SpeakerTurn(0, SpeakerChannel.SILENCE), SpeakerTurn(300, SpeakerChannel.B), SpeakerTurn(2500, SpeakerChannel.A))
        assertTrue(SpeakerTurnsRepository.storeFromRecording(ctx, "Ana_out_20240301_101500.m4a", turns))
        assertFalse(SpeakerTurnsRepository.storeFromRecording(ctx, "x.m4a", emptyList()))
        // No recorder process is bound: nothing to collect.
        assertFalse(SpeakerTurnsRepository.collectAfterCall(ctx, "voip.m4a", false))
        val row = db.speakerTurnsDao().turnsFor("Ana_out_20240301_101500.m4a")!!
        assertEquals("0:-;300:B;2500:A", row.turns)
        assertEquals(ChannelMap.B_IS_FAR.key, row.observedMap)
        assertTrue(row.outgoing)
    }

    @Test fun waveformIsDrawnFromTheFileAndCached() = runBlocking {
        PhoneStorage.install()
        val (dir, tree) = PhoneStorage.folder("Recordings")
        val file = PhoneStorage.wav(File(dir, "a.wav"), 2000)
        val uri = PhoneStorage.documentIn(tree, file)

        val peaks = RecordingExtrasRepository.waveform(ctx, "a.wav", uri)

        assertEquals(Waveform.BUCKETS, peaks.size)
        assertTrue(peaks.all { it in 0.3f..0.4f })
        assertEquals(Waveform.encode(peaks), db.noteDao().waveform("a.wav"))
        // Cached: the file is no longer needed.
        file.delete()
        assertEquals(Waveform.encode(peaks), Waveform.encode(RecordingExtrasRepository.waveform(ctx, "a.wav", uri)))
        assertEquals(0, RecordingExtrasRepository.waveform(ctx, "gone.wav", uri).size)
    }
}
