package com.evvirio.nimrecord.services.recording

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.media.MediaRecorder
import android.provider.CallLog
import androidx.test.core.app.ApplicationProvider
import com.evvirio.nimrecord.data.AppPreferences
import com.evvirio.nimrecord.R
import com.evvirio.nimrecord.data.RecordingState
import com.evvirio.nimrecord.data.recordings.RecordingCatalog
import com.evvirio.nimrecord.data.recordings.RecordingDirection
import com.evvirio.nimrecord.data.recordings.RecordingsRepository
import com.evvirio.nimrecord.data.transcripts.db.TranscriptDatabase
import com.evvirio.nimrecord.integrations.adb.AdbPairingService
import com.evvirio.nimrecord.integrations.adb.AdbShell
import com.evvirio.nimrecord.server.RecorderConnection
import com.evvirio.nimrecord.stubs.StandInAdbd
import com.evvirio.nimrecord.stubs.StandInCallAudio
import com.evvirio.nimrecord.stubs.StandInTelephony
import com.evvirio.nimrecord.testing.PhoneStorage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.sound.sampled.AudioSystem
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlin.math.sqrt

/** A carrier call, from the phone's call-state events to a file in the recording folder, recorded by the recorder process. */
@RunWith(RobolectricTestRunner::class)
class CarrierCallRecordingTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val adbd = StandInAdbd(pairingCode = "135790")
    private val callAudio = StandInCallAudio(frequencyHz = 1000.0, amplitude = 0.3)
    private lateinit var folder: File
    @Volatile private var callDropped = false

    @Before fun phone() {
        PhoneStorage.install()
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG)
        val (dir, tree) = PhoneStorage.folder("Recordings")
        folder = dir
        AppPreferences(app).apply {
            adbHost = adbd.host; adbPort = adbd.port; adbPairingPort = adbd.pairingPort
            recordingFolderUri = tree
            audioCodec = "raw"
        }
        assertTrue(AdbPairingService.pair(app, "135790"))
        assertTrue(AdbShell.asUserRequest { AdbShell.ensureConnected(app) }) // as pairing leaves it
        ShadowAudioRecord.setSourceProvider { record ->
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean) =
                    callAudio.read(record, record.channelCount, audioData, offsetInShorts, sizeInShorts).also {
                        if (callDropped && record.audioSource == MediaRecorder.AudioSource.VOICE_CALL) audioData.fill(0, offsetInShorts, offsetInShorts + it)
                    }
            }
        }
    }

    @After fun stop() {
        RecorderConnection.service?.destroy()
        RecorderConnection.service = null
        AdbShell.resetForTest()
        adbd.close()
        ShadowAudioRecord.clearSource()
        SharedStatusNotice.resetForTest()
    }

    @Test fun anAnsweredCallIsRecordedIntoTheRecordingFolderAndDecodesToTheCallAudio() {
        val service = answerCall("+15550100")
        service.withIntent(Intent(app, CallRecordingService::class.java).setAction(CallRecordingService.ACTION_FLAG)).startCommand(0, 2)
        Thread.sleep(1_000)
        hangUp(service, "+15550100")

        val file = folder.listFiles()!!.single()
        assertEquals(file.name, runBlocking { RecordingCatalog.all(app) }.single().displayName)
        assertEquals(1, runBlocking { TranscriptDatabase.get(app).flagDao().observeFor(file.name).first() }.size)
        assertTrue(file.name, file.name.endsWith("_+15550100.wav"))
        assertNotNull(file.name, RecordingsRepository.parseName(file.name).startedAtMillis)
        AudioSystem.getAudioInputStream(file).use { wav ->
            assertEquals(48_000f, wav.format.sampleRate)
            assertEquals(2, wav.format.channels)
            val seconds = wav.frameLength / 48_000.0
            assertTrue("$seconds s", seconds in 0.8..5.0)
            val pcm = ByteBuffer.wrap(wav.readAllBytes()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
            val left = ShortArray(pcm.remaining() / 2) { pcm.get(it * 2) }
            val crossings = (1 until left.size).count { (left[it - 1] < 0) != (left[it] < 0) }
            assertEquals(1000.0, crossings / 2 / seconds, 10.0)
            val rms = sqrt(left.sumOf { it.toDouble() * it } / left.size) / Short.MAX_VALUE
            assertEquals(0.3 / sqrt(2.0), rms, 0.01)
        }
    }

    @Test fun aDropoutOfTheCallAudioIsHandedToTheMicrophoneAndTheRecordingGoesOn() {
        AppPreferences(app).isHandoffPersistEnabled = true
        val service = answerCall("+15550155")
        callDropped = true
        Thread.sleep(1_000)
        awaitTrue { RecorderConnection.service!!.captureDiagnostics().endsWith(" silentMs=0") }
        Thread.sleep(500)
        hangUp(service, "+15550155")
        val pcm = ByteBuffer.wrap(folder.listFiles()!!.single().readBytes()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        assertTrue((pcm.limit() - 24_000 until pcm.limit()).any { pcm.get(it) > 1_000 })
    }

    @Test fun switchedOffDuringACallTheRecorderIsRetiredOnceTheRecordingLands() {
        val service = answerCall("+15550111")
        val recorder = RecorderConnection.service!!
        RecordingSwitch.apply(app, RecordingState.STOPPED)
        assertTrue(recorder.isRecording)

        hangUp(service, "+15550111")
        assertFalse(recorder.asBinder().isBinderAlive)
        assertTrue(folder.listFiles()!!.single().length() > 44)
    }

    @Test fun aCallIsListedWithItsNumberContactStartAndDirection() = runBlocking {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        PhoneStorage.addContact(app.contentResolver, "Anna Smith", "+1 555-0122")
        AppPreferences(app).fileNameTemplate = "{contact_name}@{phone_number}_{date_compact}"
        val rang = System.currentTimeMillis()
        hangUp(answerCall("+15550122"), "+15550122")
        PhoneStorage.addCall(app.contentResolver, "+15550122", rang, 1, CallLog.Calls.INCOMING_TYPE)
        hangUp(answerCall("+15550123", incoming = false), "+15550123")

        val (item, outgoing) = RecordingsRepository.listRecordings(app).sortedBy { it.number }
        assertEquals("an outgoing call starts on the broadcast with its number", "+15550123", outgoing.number)
        assertTrue(item.displayName, item.displayName.startsWith("Anna Smith@+15550122_"))
        assertEquals(listOf("+15550122", "Anna Smith", RecordingDirection.INCOMING), listOf(item.number, item.contactName, item.direction))
        assertTrue(item.startedAtMillis!! in rang - 1_000..System.currentTimeMillis())
    }

    @Test fun anIgnoredContactAndAHiddenNumberAreNotRecorded() {
        AppPreferences(app).apply {
            ignoreContactsModeIncoming = AppPreferences.IgnoreContactsMode.ALL_EXCEPT_SELECTED
            ignoredContactsIncoming = setOf("+1 555-0133")
            isIgnoreAnonymousIncomingEnabled = true
        }
        for ((number, recorded) in listOf("+15550133" to false, "" to false, "+15550144" to true)) {
            StandInTelephony.ring(app, number)
            StandInTelephony.offHook(app, null)
            StandInTelephony.hangUp(app, null)
            ShadowLooper.idleMainLooper()
            assertEquals(number, recorded, shadowOf(app).nextStartedService != null)
        }
    }

    private fun answerCall(number: String, incoming: Boolean = true): ServiceController<CallRecordingService> {
        if (incoming) StandInTelephony.ring(app, number)
        StandInTelephony.offHook(app, number)
        ShadowLooper.idleMainLooper()
        val service = Robolectric.buildService(CallRecordingService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        awaitTrue { RecorderConnection.service?.isRecording == true }
        return service
    }

    private fun hangUp(service: ServiceController<CallRecordingService>, number: String) {
        app.getSystemService(NotificationManager::class.java)!!.cancelAll() // the notice awaited below is this call's
        StandInTelephony.hangUp(app, number)
        ShadowLooper.idleMainLooper()
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 3)
        awaitTrue { shadowOf(service.get()).isStoppedBySelf }
        awaitTrue { // catalogued, up to its "call recorded" notice
            shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
                .any { it.extras.getString(Notification.EXTRA_TITLE) == app.getString(R.string.recording_ended_title) }
        }
    }

    private fun awaitTrue(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(50)
        }
    }
}
