package com.evvirio.nimrecord.services.recording

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.ContentValues
import android.provider.ContactsContract.CommonDataKinds.Phone
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.evvirio.nimrecord.R
import com.evvirio.nimrecord.data.AppPreferences
import com.evvirio.nimrecord.data.recordings.RecordingCatalog
import com.evvirio.nimrecord.data.transcripts.db.TranscriptDatabase
import com.evvirio.nimrecord.server.RecorderConnection
import com.evvirio.nimrecord.server.RecorderDaemon
import com.evvirio.nimrecord.stubs.StandInAppCall
import com.evvirio.nimrecord.stubs.VoipAudioPolicy
import com.evvirio.nimrecord.testing.PhoneStorage
import com.evvirio.nimrecord.ui.screens.SettingsScreen
import com.evvirio.nimrecord.ui.viewmodels.SettingsViewModel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.sound.sampled.AudioSystem

/** App calls (a stand-in calling app) recorded by the recorder process, from the call to the catalogue. */
@RunWith(RobolectricTestRunner::class)
class VoipRecordingTest {
    @get:Rule val rule = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val prefs = AppPreferences(app)
    private lateinit var folder: File

    @Before fun phone() {
        PhoneStorage.install()
        val (dir, tree) = PhoneStorage.folder("Recordings")
        folder = dir
        prefs.recordingFolderUri = tree
        prefs.audioCodec = "raw"
        prefs.isVoipAutoStartEnabled = true
        shadowOf(app.packageManager).setPackagesForUid(TALK_UID, TALK)
        RecorderConnection.service = RecorderDaemon()
        ShadowAudioRecord.setSourceProvider { record ->
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean) =
                    StandInAppCall.read(record, audioData, offsetInShorts, sizeInShorts)
            }
        }
    }

    @After fun stop() {
        StandInAppCall.hangUp()
        prefs.isVoipRecordingEnabled = false
        VoipCaptureController.sync(app)
        RecorderConnection.service?.destroy()
        RecorderConnection.service = null
        ShadowAudioRecord.clearSource()
    }

    private fun armed() {
        prefs.isVoipRecordingEnabled = true
        assertTrue(VoipCaptureController.sync(app))
    }

    @Test fun anAppCallIsHeldUntilAnsweredNamedLateRecordedAndCatalogued() {
        armed()
        StandInAppCall.ring(TALK, TALK_UID)
        awaitTrue { VoipRecordingCoordinator.heldForAnswer }
        Thread.sleep(500)
        StandInAppCall.answer()
        StandInAppCall.showCaller("Alice Example")
        awaitTrue { !VoipRecordingCoordinator.heldForAnswer && VoipRecordingCoordinator.lateCaller == "Alice Example" }
        Thread.sleep(1_000)
        StandInAppCall.hangUp()
        awaitEndedNotice()
        val entry = runBlocking { RecordingCatalog.all(app) }.single().displayName
        assertTrue(entry, entry.endsWith("_Alice Example.wav"))
        AudioSystem.getAudioInputStream(File(folder, entry)).use { wav ->
            assertEquals(2, wav.format.channels)
            val seconds = wav.frameLength / 48_000.0
            assertTrue("$seconds s", seconds in 1.0..4.0) // the ringing (>= 1.5 s) is not in it
            val pcm = ByteBuffer.wrap(wav.readAllBytes()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
            // Over its first second: the far side falls silent once the app hangs up, before the call is seen to end.
            fun hz(channel: Int): Int {
                val s = ShortArray(48_000) { pcm.get(it * 2 + channel) }
                return (1 until s.size).count { (s[it - 1] < 0) != (s[it] < 0) } / 2
            }
            assertEquals(440.0, hz(0).toDouble(), 30.0) // near: the microphone
            assertEquals(1000.0, hz(1).toDouble(), 60.0) // far: the calling app's audio
        }
        // The recorder tracked who spoke when live: both sides talk from the start.
        val turns = runBlocking { TranscriptDatabase.get(app).speakerTurnsDao().turnsFor(entry) }!!.turns
        assertTrue(turns, turns.startsWith("0:+"))
    }

    @Test fun aSkippedCallerNamedLateHasTheRecordingDiscarded() {
        app.contentResolver.insert(Phone.CONTENT_URI, ContentValues().apply { put(Phone.DISPLAY_NAME, "Bob Skip"); put(Phone.NUMBER, "+15550123") })
        prefs.isVoipApplyIgnoredContactsEnabled = true
        prefs.ignoreContactsModeIncoming = AppPreferences.IgnoreContactsMode.ALL_EXCEPT_SELECTED
        prefs.ignoredContactsIncoming = setOf("+15550123")
        armed()
        StandInAppCall.ring(TALK, TALK_UID)
        StandInAppCall.answer()
        awaitTrue { VoipRecordingCoordinator.recording }
        StandInAppCall.showCaller("Bob Skip")
        awaitTrue { !VoipRecordingCoordinator.recording && folder.list()!!.isEmpty() }
        assertTrue(runBlocking { RecordingCatalog.all(app) }.isEmpty())
    }

    @Test fun aCallShorterThanTheMinimumIsDropped() {
        prefs.minDurationSeconds = 5
        armed()
        StandInAppCall.ring(TALK, TALK_UID, callerName = "Carol Brief")
        StandInAppCall.answer()
        awaitTrue { VoipRecordingCoordinator.recording }
        Thread.sleep(1_000)
        StandInAppCall.hangUp()
        awaitTrue { folder.list()!!.isEmpty() }
        assertTrue(runBlocking { RecordingCatalog.all(app) }.isEmpty())
    }

    @Test fun aCarrierCallThatCannotBeRecordedLeavesAppCallsArmed() {
        armed()
        prefs.recordingFolderUri = null
        val service = Robolectric.buildService(CallRecordingService::class.java, CallRecordingService.startIntent(app, "+15550100")).create().startCommand(0, 1)
        awaitTrue { shadowOf(service.get()).isStoppedBySelf }
        assertTrue(VoipAudioPolicy.isArmed())
    }

    @Test fun theSettingsScreensAppCallRowArmsCapture() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { SettingsScreen(SettingsViewModel(app)) }
        rule.onNodeWithText(app.getString(R.string.settings_group_calls_to_record)).performClick()
        rule.onNodeWithText(app.getString(R.string.settings_voip_recording_label)).performScrollTo().performClick()
        rule.onNodeWithText(app.getString(R.string.dialog_confirm)).performClick()
        awaitTrue { VoipAudioPolicy.isArmed() }
        assertTrue(prefs.isVoipRecordingEnabled)
    }

    /** The cataloguing's last notice: "call recorded". */
    private fun awaitEndedNotice() = awaitTrue {
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .any { it.extras.getString(Notification.EXTRA_TITLE) == app.getString(R.string.recording_ended_title) }
    }

    private fun awaitTrue(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(50)
        }
    }

    private companion object {
        const val TALK = "org.example.talk"
        const val TALK_UID = 10_123
    }
}
