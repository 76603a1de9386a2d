package com.evvirio.nimrecord.data

import android.content.Context
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppPreferencesTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test fun valuesSurviveANewInstanceAndEnumsAreStoredByKey() {
        val folder = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ARec")
        AppPreferences(context).apply {
            storageTarget = StorageTarget.BOTH
            privilegedMode = PrivilegedMode.SHIZUKU
            recordingState = RecordingState.STOPPED
            recordingFolderUri = folder
            ignoredContactsIncoming = setOf("+100", "+200")
            transcriptionLanguage = "de"
        }
        val again = AppPreferences(context)
        assertEquals(StorageTarget.BOTH, again.storageTarget)
        assertEquals(PrivilegedMode.SHIZUKU, again.privilegedMode)
        assertEquals(RecordingState.STOPPED, again.recordingState)
        assertEquals(folder, again.recordingFolderUri)
        assertEquals(setOf("+100", "+200"), again.ignoredContactsIncoming)
        assertEquals("both", again.prefs.getString("storage_target", null))

        again.recordingFolderUri = null
        again.transcriptionLanguage = null
        assertNull(AppPreferences(context).recordingFolderUri)
        assertNull(AppPreferences(context).transcriptionLanguage)
    }

    @Test fun unknownStoredValuesFallBackToTheDefaults() {
        context.getSharedPreferences(AppPreferences.FILE_NAME, Context.MODE_PRIVATE).edit()
            .putString("storage_target", "nas")
            .putString("privileged_mode", "root")
            .putString("recording_state", "PAUSED")
            .putString("theme_mode", "neon")
            .putString("transcription_mode", "hourly")
            .putString("ignore_contacts_mode_incoming", "some")
            .commit()
        val prefs = AppPreferences(context)
        assertEquals(StorageTarget.LOCAL, prefs.storageTarget)
        assertEquals(PrivilegedMode.STANDALONE, prefs.privilegedMode)
        assertEquals(RecordingState.ACTIVE, prefs.recordingState)
        assertEquals(AppPreferences.ThemeMode.SYSTEM, prefs.themeMode)
        assertEquals(TranscriptionMode.MANUAL, prefs.transcriptionMode)
        assertEquals(AppPreferences.IgnoreContactsMode.NONE, prefs.ignoreContactsModeIncoming)
    }
}
