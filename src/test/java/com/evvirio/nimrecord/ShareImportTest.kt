package com.evvirio.nimrecord

import android.Manifest
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.WorkManagerTestInitHelper
import com.evvirio.nimrecord.data.AppPreferences
import com.evvirio.nimrecord.data.PrivilegedMode
import com.evvirio.nimrecord.data.transcripts.db.TranscriptDatabase
import com.evvirio.nimrecord.testing.PhoneStorage
import com.evvirio.nimrecord.transcription.model.ModelRepository
import com.evvirio.nimrecord.transcription.model.TranscriptionModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.Executor

/** Sharing an audio file to the app, from the share intent: imported and offered for transcription, or refused. */
@RunWith(RobolectricTestRunner::class)
class ShareImportTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var recordings: File
    private lateinit var downloads: File

    /** A finished setup: onboarding's grants (Shizuku mode), the wizard done, a recording folder, the model. */
    @Before fun setUp() {
        // Transcription itself is not this test's: WorkManager takes the queued run but runs nothing.
        val idle = Executor { }
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(idle).setTaskExecutor(idle).build())
        PhoneStorage.install()
        shadowOf(app).grantPermissions(
            Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_CONTACTS,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG,
        )
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        val (dir, tree) = PhoneStorage.folder("Recordings")
        recordings = dir
        downloads = PhoneStorage.folder("Download").first
        AppPreferences(app).apply { privilegedMode = PrivilegedMode.SHIZUKU; recordingFolderUri = tree; isWizardFinished = true }
        val model = TranscriptionModel.DEFAULT
        RandomAccessFile(File(ModelRepository.modelsDir(app), model.fileName), "rw").use { it.setLength(model.sizeBytes) }
    }

    /** The share as another app sends it, resolved through the manifest's SEND audio filter. */
    private fun share(stream: Uri?): ActivityScenario<ShareImportActivity> {
        val intent = Intent(Intent.ACTION_SEND).setType("audio/x-wav").setPackage(app.packageName)
        stream?.let { intent.putExtra(Intent.EXTRA_STREAM, it) }
        val target = app.packageManager.queryIntentActivities(intent, 0).single().activityInfo
        assertEquals(ShareImportActivity::class.java.name, target.name)
        return ActivityScenario.launch(intent.setClassName(app, target.name))
    }

    private fun await(text: String) {
        rule.waitUntil(20_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun text(id: Int, vararg args: Any) = app.getString(id, *args)

    @Test fun aSharedWavIsImportedAndOfferedForTranscription() {
        val wav = PhoneStorage.wav(File(downloads, "Team call.wav"), 2500)
        share(PhoneStorage.shared(wav)).use {
            await(text(R.string.share_import_kind_call))
            rule.onNodeWithText(text(R.string.share_import_kind_call)).performClick()
            await(text(R.string.share_import_offer))
            val name = recordings.list()!!.single()
            assertTrue(name, Regex("""imported_call_\d{8}_\d{6}_Team call\.wav""").matches(name))
            assertTrue(File(recordings, name).readBytes().contentEquals(wav.readBytes()))

            rule.onNodeWithText(text(R.string.share_import_transcribe)).performClick()
            await(text(R.string.share_import_queued))
            val dao = TranscriptDatabase.get(app).transcriptDao()
            var entry = runBlocking { dao.findTranscript(name) }
            for (i in 0 until 200) { if (entry != null) break; Thread.sleep(100); rule.waitForIdle(); entry = runBlocking { dao.findTranscript(name) } }
            assertEquals("auto", entry!!.language)
        }
    }

    @Test fun noSetupNothingAttachedAndNonAudioAreRefused() {
        // Onboarding undone: a grant taken back.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CALL_LOG)
        share(PhoneStorage.shared(PhoneStorage.wav(File(downloads, "a.wav"), 500))).use {
            await(text(R.string.share_refused_not_set_up))
        }
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG)

        share(null).use { await(text(R.string.share_refused_nothing_shared)) }

        val notes = File(downloads, "notes.txt").apply { writeText("not audio") }
        share(PhoneStorage.shared(notes)).use {
            await(text(R.string.share_import_kind_audio))
            rule.onNodeWithText(text(R.string.share_import_kind_audio)).performClick()
            await(text(R.string.share_import_refused_not_audio))
        }
        assertEquals(emptyList<String>(), recordings.list()!!.toList())
    }
}
