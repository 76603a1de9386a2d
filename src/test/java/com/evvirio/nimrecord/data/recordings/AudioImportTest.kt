package com.evvirio.nimrecord.data.recordings

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.evvirio.nimrecord.data.AppPreferences
import com.evvirio.nimrecord.data.recordings.db.RecordingDatabase
import com.evvirio.nimrecord.testing.PhoneStorage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class AudioImportTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val at = SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse("20240405093000")!!.time
    private lateinit var recordings: File
    private lateinit var downloads: File

    @Before fun setUp() {
        PhoneStorage.install()
        PhoneStorage.folder("Recordings").let { (dir, uri) -> recordings = dir; AppPreferences(ctx).recordingFolderUri = uri }
        downloads = PhoneStorage.folder("Download").first
    }

    @Test fun importsASharedAudioFileAsALocalRecording() = runBlocking {
        val shared = PhoneStorage.shared(PhoneStorage.wav(File(downloads, "Team call.wav"), 2500))
        assertEquals(AudioImport.Meta("Team call.wav", "audio/x-wav", 44L + 2 * 20000), AudioImport.describe(ctx, shared))

        val outcome = importAudioFile(ctx, shared, at, ImportedRecording.Kind.CALL)

        val name = "imported_call_20240405_093000_Team call.wav"
        assertEquals(AudioImport.Outcome.Imported(name, 2500), outcome)
        assertTrue(File(recordings, name).readBytes().contentEquals(File(downloads, "Team call.wav").readBytes()))
        val row = RecordingDatabase.get(ctx).recordingDao().get(name)!!
        assertEquals(3L, row.durationSeconds)
        assertEquals(at, row.lastModified)
        assertEquals("Team call", RecordingsRepository.listRecordings(ctx).single().let { ImportedRecording.labelOf(it.displayName) })
    }

    @Test fun refusesWhatCannotBecomeARecording() = runBlocking {
        val text = File(downloads, "notes.txt").apply { writeText("not audio") }
        assertEquals(AudioImport.Reason.NOT_AUDIO, refused(importAudioFile(ctx, PhoneStorage.shared(text), at, ImportedRecording.Kind.AUDIO)))

        // Named like audio, but no audio inside: the copy is undone.
        val fake = File(downloads, "fake.wav").apply { writeText("RIFF but no wave") }
        assertEquals(AudioImport.Reason.UNDECODABLE, refused(importAudioFile(ctx, PhoneStorage.shared(fake), at, ImportedRecording.Kind.AUDIO)))
        assertEquals(emptyList<String>(), recordings.list()!!.toList())
        assertEquals(0, RecordingDatabase.get(ctx).recordingDao().count())

        val empty = File(downloads, "empty.m4a").apply { writeBytes(ByteArray(0)) }
        assertEquals(AudioImport.Reason.EMPTY, refused(importAudioFile(ctx, PhoneStorage.shared(empty), at, ImportedRecording.Kind.AUDIO)))

        AppPreferences(ctx).recordingFolderUri = PhoneStorage.folder("Gone").second.also { File(recordings.parentFile, "Gone").delete() }
        val wav = PhoneStorage.shared(PhoneStorage.wav(File(downloads, "a.wav"), 500))
        assertEquals(AudioImport.Reason.NO_FOLDER, refused(importAudioFile(ctx, wav, at, ImportedRecording.Kind.AUDIO)))
    }

    private fun refused(outcome: AudioImport.Outcome) = (outcome as AudioImport.Outcome.Refused).reason
}
