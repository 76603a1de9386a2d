package com.evvirio.nimrecord.ui.screens

import android.app.Application
import android.content.Context
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.evvirio.nimrecord.R
import com.evvirio.nimrecord.data.transcripts.db.TranscriptState
import com.evvirio.nimrecord.transcription.model.TranscriptionModel
import com.evvirio.nimrecord.transcription.model.ModelRepository
import com.evvirio.nimrecord.stubs.StandInModelHost
import com.evvirio.nimrecord.data.transcripts.TranscriptRepository
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.work.testing.SynchronousExecutor
import androidx.work.Configuration
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.evvirio.nimrecord.data.AppPreferences
import com.evvirio.nimrecord.data.RecordingState
import com.evvirio.nimrecord.data.transcripts.FlagRepository
import com.evvirio.nimrecord.data.transcripts.db.TranscriptDatabase
import com.evvirio.nimrecord.stubs.StandInMediaMuxer
import com.evvirio.nimrecord.testing.PhoneStorage
import com.evvirio.nimrecord.transcription.AudioDecoder
import com.evvirio.nimrecord.transcription.TranscriptionScheduler
import com.evvirio.nimrecord.ui.navigation.HomeSection
import com.evvirio.nimrecord.ui.viewmodels.HomeViewModel
import com.evvirio.nimrecord.ui.viewmodels.RecordingPlaybackController.Phase
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File
import java.util.UUID
import kotlin.random.Random

/** Home over recordings in the chosen folder: the list, playback, delete, merge, tags, favourite, flags, notes. */
@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    @get:Rule val rule = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var dir: File
    private lateinit var vm: HomeViewModel
    private val ana = "20240301_101500_in_+34600111222.wav"
    private val bob = "20240302_120000_out_+34600333444.wav"

    @Before fun setUp() {
        PhoneStorage.install()
        val prefs = AppPreferences(app)
        PhoneStorage.folder("Recordings").let { (d, uri) -> dir = d; prefs.recordingFolderUri = uri }
        prefs.recordingState = RecordingState.STOPPED
    }

    private fun show(section: HomeSection) {
        vm = HomeViewModel(app)
        rule.setContent { HomeScreen(section, {}, {}, viewModel = vm) }
    }

    private fun text(id: Int, vararg args: Any) = app.getString(id, *args)
    private fun awaitText(t: String, present: Boolean = true) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty() == present
    }
    private fun menuOf(row: Int, entry: String) {
        rule.onAllNodesWithContentDescription(text(R.string.home_more))[row].performClick()
        rule.onNodeWithText(entry).performClick()
    }

    @Test fun listsTheFolderWithNamesAndDurations() {
        PhoneStorage.wav(File(dir, ana), 3000)
        PhoneStorage.wav(File(dir, bob), 65_000)
        show(HomeSection.Recordings)
        awaitText("+34600111222")
        rule.onNodeWithText("0:03", substring = true).assertExists()
        rule.onNodeWithText("1:05", substring = true).assertExists()
        assertEquals(listOf(bob, ana), vm.uiState.value.visibleRecordings.map { it.displayName })
    }

    @Test fun playsAndSeeks() {
        val uri = PhoneStorage.documentIn(PhoneStorage.folder("Recordings").second, PhoneStorage.wav(File(dir, ana), 3000))
        val ms = AudioDecoder.durationMs(app, uri).toInt()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(ms, 0) }
        show(HomeSection.Recordings)
        awaitText("+34600111222")
        rule.onAllNodesWithContentDescription(text(R.string.playback_play))[0].performClick()
        rule.waitUntil(10_000) { ShadowLooper.idleMainLooper(); vm.playbackState.value.phase != Phase.PREPARING }
        assertEquals(Phase.PLAYING, vm.playbackState.value.phase)
        assertEquals(3000, vm.playbackState.value.durationMs)
        rule.runOnIdle { vm.seekTo(1500) }
        assertEquals(1500, vm.playbackState.value.positionMs)
        rule.onAllNodesWithContentDescription(text(R.string.playback_pause))[0].performClick()
        rule.runOnIdle { assertEquals(Phase.PAUSED, vm.playbackState.value.phase) }
        // A speed stepped while paused is put to the player on resume (Robolectric's player takes none, and that is logged).
        rule.runOnIdle { vm.cycleSpeed(); vm.resumePlayback() }
        assertTrue(ShadowLog.getLogsForTag("CV:Playback").any { it.msg.startsWith("Speed 1.25 ") })
    }

    @Test fun deletesOne() {
        PhoneStorage.wav(File(dir, ana), 3000)
        PhoneStorage.wav(File(dir, bob), 2000)
        show(HomeSection.Recordings)
        awaitText("+34600333444")
        menuOf(0, text(R.string.home_delete))
        awaitText("+34600333444", present = false)
        assertEquals(listOf(ana), dir.list()!!.toList())
    }

    @Test fun mergesTwoAndUnMerges() {
        m4a("Ana_in_20240301_101500.m4a", 430, 1)
        m4a("Ana_out_20240301_103000.m4a", 215, 2)
        show(HomeSection.Recordings)
        awaitText("0:10")
        menuOf(0, text(R.string.home_merge))
        rule.onAllNodesWithText(text(R.string.home_merge))[0].performClick()
        awaitText(text(R.string.home_merge_done, "Ana_out_20240301_103000_1.m4a"))
        rule.onNodeWithText(text(R.string.general_close)).performClick()
        awaitText("0:15")
        assertEquals(listOf("Ana_out_20240301_103000_1.m4a"), dir.list()!!.toList())
        menuOf(0, text(R.string.home_unmerge))
        rule.onAllNodesWithText(text(R.string.home_unmerge))[0].performClick()
        awaitText(text(R.string.home_unmerge_done, 2))
        assertEquals(setOf("Ana_in_20240301_101500.m4a", "Ana_out_20240301_103000.m4a"), dir.list()!!.toSet())
    }

    @Test fun tagsFavouritesFlagsAndNotesOneThenFiltersByTag() {
        PhoneStorage.wav(File(dir, ana), 3000)
        PhoneStorage.wav(File(dir, bob), 2000)
        runBlocking { FlagRepository.save(app, ana, listOf(1000L, 2000L)) }
        show(HomeSection.Recordings)
        awaitText("+34600111222")
        rule.onNodeWithText("+34600111222", substring = true).performClick()
        rule.onNodeWithText(text(R.string.playback_add_tag)).performClick()
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("Work")
        rule.onNodeWithText(text(R.string.common_confirm)).performClick()
        awaitText("Work")
        rule.onNodeWithContentDescription(text(R.string.playback_favourite)).performClick()
        rule.onAllNodesWithContentDescription(text(R.string.playback_remove_flag))[0].performScrollTo().performClick()
        rule.onNodeWithText(text(R.string.playback_note_title)).performTextInput("call back")
        rule.waitUntil(10_000) { runBlocking { TranscriptDatabase.get(app).noteDao().note(ana)?.text } == "call back" }
        val db = TranscriptDatabase.get(app)
        rule.waitUntil(10_000) { vm.uiState.value.favourites == setOf(ana) }
        assertEquals(mapOf(ana to setOf("Work")), vm.uiState.value.assignments)
        assertEquals(listOf(2000L), runBlocking { db.flagDao().observeFor(ana).first() })
        rule.onAllNodesWithContentDescription(app.getString(R.string.cancel))[0].performClick()
        rule.onNodeWithText(text(R.string.home_filter_tag, "Work", 1)).performClick()
        awaitText("+34600333444", present = false)
        assertEquals(listOf(ana), vm.uiState.value.visibleRecordings.map { it.displayName })
    }

    @Test fun transcribesOneThroughTheGateAndOpensItsTranscript() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        app.applicationInfo.nativeLibraryDir = System.getProperty("java.library.path")
        AppPreferences(app).transcriptionModelId = TranscriptionModel.TINY.id
        PhoneStorage.wav(File(dir, ana), 3000)
        show(HomeSection.Recordings)
        awaitText("+34600111222")
        menuOf(0, text(R.string.home_transcribe))
        awaitText(text(R.string.home_transcribe_no_model)) // no model yet: the gate stops it
        rule.onNodeWithText(text(R.string.common_cancel)).performClick()
        StandInModelHost.writeStandInModel(ModelRepository.modelsDir(app), TranscriptionModel.TINY.fileName, TranscriptionModel.TINY.sizeBytes)
        menuOf(0, text(R.string.home_transcribe))
        // A steady tone holds no speech: the run ends with an empty transcript.
        rule.waitUntil(30_000) { runBlocking { TranscriptRepository.transcript(app, ana).first().transcript }?.transcript?.state == TranscriptState.DONE }
        menuOf(0, text(R.string.home_open_transcript))
        awaitText(text(R.string.transcript_view_play))
        awaitText(text(R.string.transcript_view_empty))
    }

    /** A transcription run that lasts until it is stopped. */
    class Held(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
        override suspend fun doWork(): Result = awaitCancellation()
    }

    @Test fun thePillOpensTheSheetWhoseStopEndsTheRun() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        val work = WorkManager.getInstance(app)
        TranscriptionScheduler.transcribeQueued(app) // a run with nothing to do stays in the unique work, finished
        rule.waitUntil(10_000) { work.getWorkInfosForUniqueWork(TranscriptionScheduler.NOW).get().single().state == WorkInfo.State.SUCCEEDED }
        work.enqueueUniqueWork(TranscriptionScheduler.NOW, ExistingWorkPolicy.APPEND_OR_REPLACE, OneTimeWorkRequestBuilder<Held>().setId(UUID(-1, -1)).build()) // listed after the finished run
        show(HomeSection.Hub)
        awaitText(text(R.string.transcribing_pill_working))
        rule.onNodeWithText(text(R.string.transcribing_pill_working)).performClick()
        rule.onNodeWithText(text(R.string.transcribing_pill_stop)).performClick()
        rule.waitUntil(10_000) { work.getWorkInfosForUniqueWork(TranscriptionScheduler.NOW).get().any { it.state == WorkInfo.State.CANCELLED } }
        awaitText(text(R.string.transcribing_pill_working), present = false)
    }

    /** An M4A of [frames] AAC access units (44.1 kHz mono) with random payloads. */
    private fun m4a(name: String, frames: Int, seed: Int) {
        val random = Random(seed)
        val muxer = StandInMediaMuxer(File(dir, name), 44100, 1, byteArrayOf(0x12, 0x08))
        for (i in 0 until frames) {
            val bytes = random.nextBytes(150 + random.nextInt(200))
            muxer.writeSample(bytes, 0, bytes.size, i * 1024L * 1_000_000 / 44100)
        }
        muxer.stop()
    }
}
