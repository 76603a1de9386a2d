package com.evvirio.nimrecord.ui.screens

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.evvirio.nimrecord.R
import com.evvirio.nimrecord.data.AppPreferences
import com.evvirio.nimrecord.data.StorageTarget
import com.evvirio.nimrecord.ui.viewmodels.ContactPickerType
import com.evvirio.nimrecord.ui.viewmodels.ContactPickerViewModel
import com.evvirio.nimrecord.ui.viewmodels.SettingsViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Each settings section stores what the user changes and its group's one-liner follows. */
@RunWith(RobolectricTestRunner::class)
class SettingsSectionsTest {
    @get:Rule val rule = createEmptyComposeRule()

    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val vm = SettingsViewModel(activity.application)
    private val prefs get() = vm.preferences

    @Before fun fresh() {
        prefs.prefs.edit().clear().commit()
    }

    /** The group's summary above its rows, both re-read on every change. */
    private fun show(group: SettingsGroup, rows: @Composable (Int) -> Unit) = activity.setContent {
        val trigger by vm.updateTrigger.collectAsState()
        Column {
            Text("summary: " + groupSummaryText(group, prefs, trigger, true, vm))
            rows(trigger)
        }
    }

    private fun text(id: Int, vararg args: Any) = activity.getString(id, *args)

    private fun summaryIs(expected: String) = rule.onNodeWithText("summary: $expected").assertIsDisplayed()

    @Test fun callsToRecordRowsTurnPhoneRecordingOff() {
        show(SettingsGroup.CALLS_TO_RECORD) { CarrierRecordingRow(prefs, it, vm) }
        rule.onNodeWithText(text(R.string.settings_carrier_recording)).performClick()
        assertFalse(prefs.isCarrierRecordingEnabled)
        summaryIs(text(R.string.settings_summary_off))
    }

    @Test fun crossCountrySkipCountsAsARuleOnItsOwn() {
        show(SettingsGroup.CALLS_TO_SKIP) { IgnoreCrossCountryIncomingRow(prefs, it, vm) }
        summaryIs(text(R.string.settings_summary_nothing_skipped))
        rule.onNodeWithText(text(R.string.settings_ignore_cross_country_incoming)).performClick()
        assertTrue(prefs.isIgnoreCrossCountryIncomingEnabled)
        summaryIs(text(R.string.settings_summary_skip_rules_on, 1))
    }

    @Test fun soundSectionStoresTheCodecAndNamesIt() {
        show(SettingsGroup.SOUND_AND_NAMES) { AudioSection(prefs, it, vm, expanded = true, onToggleExpanded = {}) }
        rule.onNodeWithText("AAC").performClick()
        rule.onNodeWithText("Opus").performClick()
        assertEquals("opus", prefs.audioCodec)
        summaryIs("Opus · " + text(R.string.audio_bitrate_kbps, 128))
    }

    @Test fun storageTargetChangeIsStoredAndSummarised() {
        show(SettingsGroup.SAVE_AND_SYNC) { StorageTargetRow(prefs, it, vm) }
        rule.onNodeWithText(text(R.string.storage_target_local)).performClick()
        rule.onNodeWithText(text(R.string.storage_target_both)).performClick()
        assertEquals(StorageTarget.BOTH, prefs.storageTarget)
        rule.onNodeWithText("summary: " + text(R.string.storage_target_both), substring = true).assertIsDisplayed()
    }

    @Test fun fileNameFormatIsPickedFromThePresets() {
        show(SettingsGroup.SOUND_AND_NAMES) { FileNameTemplateRow(prefs, it, vm) }
        rule.onNodeWithText(text(R.string.settings_file_name_template)).performClick()
        // The row shows the current format too; the dialog's field is the last match.
        rule.onAllNodesWithText(text(R.string.file_name_preset_date_time_contact)).onLast().performClick()
        rule.onNodeWithText(text(R.string.file_name_preset_contact_at_number)).performClick()
        rule.onNodeWithText(text(R.string.settings_file_name_template_example, "Anna Smith@+15550123_20260314094105.m4a"))
            .assertIsDisplayed()
        rule.onNodeWithText(text(R.string.common_confirm)).performClick()
        assertEquals("{contact_name}@{phone_number}_{date_compact}", prefs.fileNameTemplate)
    }

    @Test fun linkingTheRetentionPeriodsAsksBeforeTurningDrivesOn() {
        prefs.isRetentionLinked = false
        prefs.retentionLocalDays = 30
        show(SettingsGroup.CLEANING_UP) { RetentionPolicyRows(prefs, it, vm) }
        rule.onNodeWithText(text(R.string.retention_linked_label)).performClick()
        assertEquals(false to 0, prefs.isRetentionLinked to prefs.retentionDriveDays)
        rule.onNodeWithText(text(R.string.general_confirm)).performClick()
        assertEquals(true to 30, prefs.isRetentionLinked to prefs.retentionDriveDays)
    }

    @Test fun layoutCardSwitchesToTheClassicScreen() {
        show(SettingsGroup.APP) { SettingsLayoutSwitchCard(prefs, vm) }
        rule.onNodeWithText(text(R.string.settings_classic_layout)).assertIsDisplayed()
        assertFalse(prefs.isClassicSettingsScreen)
        rule.onNode(androidx.compose.ui.test.isToggleable()).performClick()
        assertTrue(prefs.isClassicSettingsScreen)
        assertEquals(1, vm.updateTrigger.value)
    }

    @Test fun skippedContactsArePickedFromThePhonesContacts() {
        Robolectric.setupContentProvider(Contacts::class.java, ContactsContract.AUTHORITY)
        val picker = ContactPickerViewModel(activity.application)
        activity.setContent {
            val trigger by vm.updateTrigger.collectAsState()
            val state by picker.contactPickerState.collectAsState()
            Column {
                IgnoreContactsIncomingRow(prefs, trigger, vm) { picker.openContactPicker(ContactPickerType.INCOMING) }
                SettingsContactPicker(state, onConfirm = { picker.confirmContactPicker(it); vm.refresh() }, onDismiss = picker::dismissContactPicker)
            }
        }
        rule.onNodeWithText(text(R.string.ignore_contacts_mode_none)).performClick()
        rule.onNodeWithText(text(R.string.ignore_contacts_mode_all_except_selected)).performClick()
        assertEquals(AppPreferences.IgnoreContactsMode.ALL_EXCEPT_SELECTED, prefs.ignoreContactsModeIncoming)
        rule.onNodeWithText(text(R.string.ignore_contacts_choose)).performClick()
        waitFor { !picker.contactPickerState.value.loading }
        rule.onNodeWithText("Bob Jones").performClick()
        rule.onNodeWithText(text(R.string.general_confirm)).performClick()
        assertEquals(setOf("+15550002"), prefs.ignoredContactsIncoming)
        assertEquals(emptySet<String>(), prefs.recordOnlyContactsIncoming)
        rule.onNodeWithText(text(R.string.ignore_contacts_count, 1)).assertIsDisplayed()
    }

    @Test fun bugReportSectionOffersTheReportAndShowsTheAppLog() {
        var shared = 0
        var saved = 0
        show(SettingsGroup.HELP_AND_ABOUT) {
            BugReportSection(prefs, it, vm, { shared++ }, { saved++ }, expanded = true, onToggleExpanded = {})
        }
        summaryIs(vm.appVersion)
        rule.onNodeWithText(text(R.string.settings_bugreport_share)).performClick()
        rule.onNodeWithText(text(R.string.settings_bugreport_save)).performClick()
        assertEquals(1 to 1, shared to saved)
        rule.onNodeWithText(text(R.string.settings_debug_log)).performClick()
        rule.waitUntil(5_000) { rule.onAllNodes(androidx.compose.ui.test.hasText("…")).fetchSemanticsNodes().isEmpty() }
    }

    @Test fun aboutSectionOpensTheLicences() {
        activity.setContent {
            val open = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
            AboutSection("1.2.3", { open.value = true }, expanded = true, onToggleExpanded = {})
            if (open.value) LicensesDialog { open.value = false }
        }
        rule.onNodeWithText("1.2.3").assertIsDisplayed()
        rule.onNodeWithText(text(R.string.settings_licenses)).performClick()
        rule.onNodeWithText("dadb").assertIsDisplayed()
        rule.onNodeWithText(text(R.string.general_close)).performClick()
        rule.onNodeWithText("dadb").assertDoesNotExist()
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue(condition())
    }

    /** The phone's contacts: two people with a number. */
    class Contacts : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
            MatrixCursor(projection).apply {
                addRow(arrayOf("Ann Lee", "+15550001"))
                addRow(arrayOf("Bob Jones", "+15550002"))
            }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }
}
