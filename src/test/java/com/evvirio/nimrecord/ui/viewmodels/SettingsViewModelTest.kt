package com.evvirio.nimrecord.ui.viewmodels

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.evvirio.nimrecord.data.AppPreferences
import com.evvirio.nimrecord.data.StorageTarget
import com.evvirio.nimrecord.data.TranscriptionMode
import com.evvirio.nimrecord.system.storage.RetentionScheduler
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Settings go out to a JSON document and come back from one; a broken one changes nothing. */
@RunWith(RobolectricTestRunner::class)
class SettingsViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val vm = SettingsViewModel(app)
    private val prefs = vm.preferences

    @Before fun fresh() {
        prefs.prefs.edit().clear().commit()
    }

    @Test fun exportedSettingsComeBackAfterAReset() {
        vm.setCarrierRecording(false)
        vm.storageTarget = StorageTarget.BOTH
        vm.storageCapBytes = 5_000_000_000L
        vm.minDurationSeconds = 10
        vm.setTranscriptionMode(TranscriptionMode.AUTOMATIC)
        prefs.ignoredContactsIncoming = setOf("+15550001", "+15550002")
        prefs.adbPort = 40123
        val json = vm.exportSettingsJson()
        assertFalse("connection internals are no setting to export", JSONObject(json).has("adb_port"))

        prefs.prefs.edit().clear().commit()
        val work = WorkManager.getInstance(app).apply { cancelUniqueWork(RetentionScheduler.WORK_NAME).result.get() }
        val before = vm.updateTrigger.value
        assertEquals(6, vm.importSettings(json))
        assertFalse(prefs.isCarrierRecordingEnabled)
        assertEquals(StorageTarget.BOTH, prefs.storageTarget)
        assertEquals(5_000_000_000L, prefs.storageCapBytes)
        assertEquals(10, prefs.minDurationSeconds)
        assertEquals(TranscriptionMode.AUTOMATIC, prefs.transcriptionMode)
        assertEquals(setOf("+15550001", "+15550002"), prefs.ignoredContactsIncoming)
        assertEquals(5555, prefs.adbPort)
        assertTrue("the screen re-reads the settings", vm.updateTrigger.value > before)
        assertTrue("the imported cap schedules the cleanup", work.getWorkInfosForUniqueWork(RetentionScheduler.WORK_NAME).get().any { it.state == WorkInfo.State.ENQUEUED })
    }

    @Test fun aBrokenFileIsRefusedWhole() {
        // On a fresh install a key never stored is checked against the type the app reads it as.
        assertEquals(-1, vm.importSettings("""{"logging_enabled": "yes", "theme_mode": "dark"}"""))
        assertFalse(prefs.prefs.contains("logging_enabled"))
        vm.setAutoRecordIncoming(false)
        assertEquals(-1, vm.importSettings("this is not { json"))
        assertEquals(-1, vm.importSettings("""["auto_record_incoming"]"""))
        // One value of the wrong kind refuses the file, including its good values.
        assertEquals(-1, vm.importSettings("""{"auto_record_outgoing": false, "auto_record_incoming": "yes"}"""))
        assertFalse(prefs.isAutoRecordIncomingEnabled)
        assertTrue(prefs.isAutoRecordOutgoingEnabled)
        assertEquals("unknown keys are skipped", 1, vm.importSettings("""{"auto_record_incoming": true, "nonsense": 3}"""))
        assertTrue(prefs.isAutoRecordIncomingEnabled)
    }

    @Test fun pickedContactsGoToTheSetTheModeUses() {
        val picker = ContactPickerViewModel(app)
        prefs.ignoreContactsModeOutgoing = AppPreferences.IgnoreContactsMode.ONLY_SELECTED
        picker.openContactPicker(ContactPickerType.OUTGOING)
        assertEquals(ContactPickerType.OUTGOING, picker.contactPickerState.value.type)
        picker.confirmContactPicker(setOf("+15550003"))
        assertEquals(setOf("+15550003"), prefs.recordOnlyContactsOutgoing)
        assertEquals(emptySet<String>(), prefs.ignoredContactsOutgoing)
        assertEquals(null, picker.contactPickerState.value.type)

        picker.openContactPicker(ContactPickerType.OUTGOING)
        assertEquals("the saved choice is shown again", setOf("+15550003"), picker.contactPickerState.value.selected)
        picker.dismissContactPicker()
        assertEquals(setOf("+15550003"), prefs.recordOnlyContactsOutgoing)
    }
}
