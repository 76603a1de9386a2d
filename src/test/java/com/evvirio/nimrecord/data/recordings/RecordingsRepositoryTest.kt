package com.evvirio.nimrecord.data.recordings

import android.Manifest
import android.content.Context
import android.provider.CallLog
import androidx.test.core.app.ApplicationProvider
import com.evvirio.nimrecord.data.AppPreferences
import com.evvirio.nimrecord.data.recordings.db.RecordingDatabase
import com.evvirio.nimrecord.testing.PhoneStorage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class RecordingsRepositoryTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val prefs = AppPreferences(ctx)
    private lateinit var recordings: File
    private lateinit var drive: File

    private fun at(text: String) = SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(text)!!.time

    @Before fun setUp() {
        PhoneStorage.install()
        shadowOf(ctx as android.app.Application).grantPermissions(Manifest.permission.READ_CONTACTS)
        PhoneStorage.folder("Recordings").let { (dir, uri) -> recordings = dir; prefs.recordingFolderUri = uri }
        PhoneStorage.folder("Drive").let { (dir, uri) -> drive = dir; prefs.driveFolderUri = uri }
    }

    @Test fun listsRecordingsOfTheFolderWithDurationContactAndDirection() = runBlocking {
        PhoneStorage.wav(File(recordings, "20240301_101500.250_out_+34600111222.wav"), 3000)
        PhoneStorage.wav(File(recordings, "Bob@+34600333444_20240302120000.wav"), 2000)
        File(recordings, "20240301_101500.250_out_+34600111222.json").writeText("{}")
        PhoneStorage.wav(File(drive, "20240301_101500.250_out_+34600111222.wav"), 3000)
        PhoneStorage.addContact(ctx.contentResolver, "Ana", "+34 600 111 222")
        // Honor's names carry no direction: the call log's incoming call, rung 20 s before, gives it and the length.
        PhoneStorage.addCall(ctx.contentResolver, "+34600333444", at("20240302115940"), 95, CallLog.Calls.INCOMING_TYPE)

        val items = RecordingsRepository.listRecordings(ctx).associateBy { it.displayName }

        assertEquals(2, items.size)
        val ana = items.getValue("20240301_101500.250_out_+34600111222.wav")
        assertEquals("Ana", ana.contactName)
        assertEquals(RecordingDirection.OUTGOING, ana.direction)
        assertEquals(3L, ana.durationSeconds)
        assertEquals(at("20240301101500") + 250, ana.startedAtMillis)
        assertEquals(ana.localUri, ana.uri)
        val bob = items.getValue("Bob@+34600333444_20240302120000.wav")
        assertEquals("Bob", bob.contactName)
        assertEquals(RecordingDirection.INCOMING, bob.direction)
        assertEquals(95L, bob.durationSeconds)
        // The decoded length was kept in the catalog; the row knows both copies.
        val row = RecordingDatabase.get(ctx).recordingDao().get(ana.displayName)!!
        assertEquals(3L, row.durationSeconds)
        assertTrue(row.driveUri!!.contains("Drive"))
    }

    @Test fun deletesARecordingWithItsDriveCopyAndSidecar() = runBlocking {
        val name = "20240301_101500.250_in_+34600111222.wav"
        PhoneStorage.wav(File(recordings, name), 1000)
        PhoneStorage.wav(File(drive, name), 1000)
        File(recordings, "20240301_101500.250_in_+34600111222.json").writeText("{}")
        val item = RecordingsRepository.listRecordings(ctx).single()

        assertTrue(RecordingsRepository.deleteRecording(ctx, item))

        assertFalse(File(recordings, name).exists())
        assertFalse(File(drive, name).exists())
        assertFalse(File(recordings, "20240301_101500.250_in_+34600111222.json").exists())
        assertNull(RecordingDatabase.get(ctx).recordingDao().get(name))
        assertEquals(emptyList<Any>(), RecordingsRepository.listRecordings(ctx))
    }

    @Test fun deletingAFileForgetsOnlyThatCopyAndKeepsTheRowWhenItFails() = runBlocking {
        val name = "20240301_101500.250_in_+34600111222.wav"
        PhoneStorage.wav(File(recordings, name), 1000)
        PhoneStorage.wav(File(drive, name), 1000)
        RecordingsRepository.listRecordings(ctx)
        val dao = RecordingDatabase.get(ctx).recordingDao()
        val local = android.net.Uri.parse(dao.get(name)!!.localUri)

        assertTrue(RecordingsRepository.deleteFile(ctx, local))
        assertNull(dao.get(name)!!.localUri)
        // The Drive copy is what plays now.
        assertTrue(RecordingsRepository.listRecordings(ctx).single().uri.toString().contains("Drive"))

        val drivePath = android.net.Uri.parse(dao.get(name)!!.driveUri)
        File(drive, name).delete()
        assertFalse(RecordingsRepository.deleteFile(ctx, drivePath))
        assertEquals(drivePath.toString(), dao.get(name)!!.driveUri)
    }

    @Test fun namesTellTheCall() {
        val own = RecordingsRepository.parseName("Ana Pérez_incoming_20240301_101500.m4a")
        assertEquals(RecordingsRepository.ParsedName(at("20240301101500"), null, "Ana Pérez", RecordingDirection.INCOMING), own)
        assertFalse(RecordingsRepository.isCarrierCallWithoutDirection("Ana Pérez_incoming_20240301_101500.m4a"))
        assertTrue(RecordingsRepository.isCarrierCallWithoutDirection("@600111222_20240302120000.m4a"))
        assertEquals("600111222", RecordingsRepository.parseName("@600111222_20240302120000.m4a").number)
        val imported = ImportedRecording.nameFor(at("20240302120000"), "Voice memo: day 1.m4a", "m4a", ImportedRecording.Kind.AUDIO)
        assertEquals("imported_audio_20240302_120000_Voice memo_ day 1.m4a", imported)
        assertEquals("Voice memo_ day 1", ImportedRecording.labelOf(imported))
        assertEquals(RecordingsRepository.ParsedName(null, null, null, null), RecordingsRepository.parseName(imported))
        assertFalse(RecordingsRepository.looksLikePhoneNumber("Ana"))
        assertTrue(RecordingsRepository.looksLikePhoneNumber("+34 (600) 11-22"))
    }
}
