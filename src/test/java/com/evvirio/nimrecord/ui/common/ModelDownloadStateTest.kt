package com.evvirio.nimrecord.ui.common

import androidx.work.WorkInfo.State
import com.evvirio.nimrecord.ui.common.ModelDownloadState.Companion.from
import org.junit.Assert.assertEquals
import org.junit.Test

class ModelDownloadStateTest {
    @Test fun installedAndActiveDownloadTakePriority() {
        assertEquals(ModelDownloadState.Installed, from(true, State.FAILED, null, "x", importState = State.RUNNING))
        assertEquals(ModelDownloadState.Downloading(40), from(false, State.RUNNING, 40, null, importState = State.RUNNING))
        assertEquals(ModelDownloadState.Waiting, from(false, State.RUNNING, null, null))
        assertEquals(ModelDownloadState.Waiting, from(false, State.BLOCKED, 10, null, importState = State.RUNNING))
    }

    @Test fun importActiveOrFailedBeatsDownloadOutcome() {
        assertEquals(ModelDownloadState.Importing(null), from(false, State.SUCCEEDED, null, null, importState = State.ENQUEUED))
        assertEquals(
            ModelDownloadState.ImportFailed("bad zip", "other", 77),
            from(false, null, null, null, 77, State.FAILED, importError = "bad zip", importOtherModelId = "other"),
        )
        assertEquals(ModelDownloadState.Failed("net"), from(false, State.FAILED, null, "net", 77, State.SUCCEEDED))
    }

    @Test fun whenBothFailedTheNewerFailureWins() {
        fun both(dl: Long?, imp: Long?) = from(false, State.FAILED, null, "net", 0, State.FAILED, null, "zip", null, dl, imp)
        assertEquals(ModelDownloadState.Failed("net"), both(10, 5))
        assertEquals(ModelDownloadState.ImportFailed("zip", null), both(5, 10))
        assertEquals(ModelDownloadState.ImportFailed("zip", null), both(5, 5))
        assertEquals(ModelDownloadState.Failed("net"), both(5, null))
        assertEquals(ModelDownloadState.ImportFailed("zip", null), both(null, null))
    }

    @Test fun idleFallsBackToPausedOnPartialDataElseAbsent() {
        assertEquals(ModelDownloadState.Paused(1_024), from(false, State.CANCELLED, null, null, 1_024))
        assertEquals(ModelDownloadState.Absent, from(false, null, null, null))
    }

    @Test fun backupStateFoldsWorkState() {
        assertEquals(ModelBackupState.Running(null), ModelBackupState.from(State.ENQUEUED, null, null))
        assertEquals(ModelBackupState.Done, ModelBackupState.from(State.SUCCEEDED, 100, null))
        assertEquals(ModelBackupState.Failed("disk"), ModelBackupState.from(State.FAILED, null, "disk"))
        assertEquals(ModelBackupState.Idle, ModelBackupState.from(State.CANCELLED, 50, null))
    }
}
