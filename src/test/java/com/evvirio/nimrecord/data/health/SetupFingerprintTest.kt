package com.evvirio.nimrecord.data.health

import android.net.Uri
import com.evvirio.nimrecord.data.AppPreferences
import com.evvirio.nimrecord.data.StorageTarget
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SetupFingerprintTest {
    private val prefs = AppPreferences(RuntimeEnvironment.getApplication())

    @Test fun eachSetupInputChangesTheFingerprintAndRestoringItReturnsIt() {
        val base = SetupFingerprint.of(prefs)
        val folder = Uri.parse("content://docs/tree/primary%3ARec")
        val changes: List<Pair<() -> Unit, () -> Unit>> = listOf(
            { prefs.recordingFolderUri = folder } to { prefs.recordingFolderUri = null },
            { prefs.driveFolderUri = folder } to { prefs.driveFolderUri = null },
            { prefs.storageTarget = StorageTarget.DRIVE } to { prefs.storageTarget = StorageTarget.LOCAL },
            { prefs.isAdbPaired = true } to { prefs.isAdbPaired = false },
        )
        changes.forEachIndexed { i, (change, restore) ->
            change()
            assertNotEquals("input $i", base, SetupFingerprint.of(prefs))
            restore()
            assertEquals("input $i", base, SetupFingerprint.of(prefs))
        }
        // A recording folder and a Drive folder at the same place are different setups
        prefs.recordingFolderUri = folder
        val asRecording = SetupFingerprint.of(prefs)
        prefs.recordingFolderUri = null
        prefs.driveFolderUri = folder
        assertNotEquals(asRecording, SetupFingerprint.of(prefs))
    }

    @Test fun settingsOutsideTheSetupLeaveItAlone() {
        val base = SetupFingerprint.of(prefs)
        prefs.themeMode = AppPreferences.ThemeMode.DARK
        prefs.isVoipRecordingEnabled = true
        prefs.transcriptionLanguage = "fr"
        assertEquals(base, SetupFingerprint.of(prefs))
    }
}
