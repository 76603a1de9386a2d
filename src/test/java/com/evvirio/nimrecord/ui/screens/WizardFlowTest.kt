package com.evvirio.nimrecord.ui.screens

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.DocumentsContract
import androidx.lifecycle.ViewModelProvider
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.WorkManagerTestInitHelper
import com.evvirio.nimrecord.R
import com.evvirio.nimrecord.data.AppPreferences
import com.evvirio.nimrecord.data.PrivilegedMode
import com.evvirio.nimrecord.data.StorageTarget
import com.evvirio.nimrecord.data.SyncScheduleMode
import com.evvirio.nimrecord.testing.PhoneStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.Executor

/** A fresh install past onboarding, started from the launcher: the setup wizard, step by step, then Home. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1200dp")
class WizardFlowTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    private fun text(id: Int, vararg args: Any) = app.getString(id, *args)
    private fun shown(t: String) = rule.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty()
    private fun await(t: String) = rule.waitUntil(20_000) { shown(t) }
    private fun click(t: String) = rule.onNodeWithText(t).performClick().also { rule.waitForIdle() }
    private fun choose(field: String, option: String) { click(field); click(option) }
    private fun launch() = ActivityScenario.launch<Activity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)

    /** The activity's default ViewModel factory keeps this test's Application in a static: let it go. */
    @After fun forgetApplication() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }

    /** The folder picker the step opened answers with [tree]. */
    private fun pick(scenario: ActivityScenario<Activity>, row: Int, tree: Uri) {
        rule.onAllNodesWithText(text(R.string.settings_tap_to_select_folder))[row].performClick()
        rule.waitForIdle()
        scenario.onActivity { a ->
            val started = shadowOf(a).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, started.intent.action)
            shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(tree))
        }
        rule.waitForIdle()
    }

    @Test fun freshInstallWalksTheWizardThenOpensHome() {
        val idle = Executor { }
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(idle).setTaskExecutor(idle).build())
        PhoneStorage.install()
        shadowOf(app).grantPermissions(
            Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_CONTACTS,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG,
        )
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        val prefs = AppPreferences(app).apply { privilegedMode = PrivilegedMode.SHIZUKU }
        val local = PhoneStorage.folder("Recordings").second
        val drive = DocumentsContract.buildTreeDocumentUri("com.google.android.apps.docs.storage", "drive:NimRecord")

        launch().use { scenario ->
            await(text(R.string.wizard_storage_title))
            choose(text(R.string.storage_target_local), text(R.string.storage_target_both))
            await(text(R.string.wizard_step_of, 1, 6))
            rule.onNodeWithText(text(R.string.wizard_next)).assertIsNotEnabled()

            // A Drive folder is refused as the recording folder, but taken as the Drive folder.
            pick(scenario, 0, drive)
            assertEquals(text(R.string.folder_cloud_rejected), ShadowToast.getTextOfLatestToast())
            assertNull(prefs.recordingFolderUri)
            rule.onNodeWithText(text(R.string.wizard_next)).assertIsNotEnabled()
            pick(scenario, 0, local)
            pick(scenario, 0, drive)
            await("NimRecord")
            rule.onNodeWithText(text(R.string.wizard_next)).assertIsEnabled()
            click(text(R.string.wizard_next))

            await(text(R.string.wizard_schedule_title))
            choose(text(R.string.sync_schedule_immediate), text(R.string.sync_schedule_daily))
            click(text(R.string.wizard_next))

            await(text(R.string.wizard_auto_record_title))
            click(text(R.string.settings_auto_record_outgoing))
            click(text(R.string.wizard_next))

            await(text(R.string.wizard_audio_title))
            choose(text(R.string.audio_bitrate_kbps, 128), text(R.string.audio_bitrate_kbps, 64))
            click(text(R.string.wizard_next))

            await(text(R.string.wizard_filename_title))
            choose(text(R.string.file_name_preset_date_time_contact), text(R.string.file_name_preset_contact_date_time))
            click(text(R.string.wizard_next))

            await(text(R.string.wizard_transcription_title))
            await(text(R.string.wizard_step_of, 6, 6))
            click(text(R.string.wizard_finish))
            await(text(R.string.home_section_hub))
        }

        AppPreferences(app).run {
            assertEquals(true, isWizardFinished)
            assertEquals(StorageTarget.BOTH, storageTarget)
            assertEquals(local, recordingFolderUri)
            assertEquals(drive, driveFolderUri)
            assertEquals(SyncScheduleMode.DAILY, syncScheduleMode)
            assertFalse(isAutoRecordOutgoingEnabled)
            assertEquals(64_000, audioBitRate)
            assertEquals("{contact}_{date}_{time}", fileNameTemplate)
        }

        launch().use {
            await(text(R.string.home_section_hub))
            assertFalse(shown(text(R.string.wizard_step_of, 1, 6)))
        }
    }
}
