package com.evvirio.nimrecord.ui.common

import com.evvirio.nimrecord.data.merge.MergePhase
import org.junit.Assert.assertEquals
import org.junit.Test

class MergeProgressStateTest {
    @Test fun busyOnlyWhileDownloadingOrDeletingTempAndNotFinished() {
        fun busy(phase: MergePhase?, finished: Boolean = false) =
            MergeProgressState(false, 1, 2, finished = finished, phase = phase).isBusyPhase
        assertEquals(listOf(true, false, true, false, false), listOf(MergePhase.DOWNLOADING, MergePhase.MERGING, MergePhase.DELETING_TEMP, MergePhase.COMPLETED, null).map { busy(it) })
        assertEquals(false, busy(MergePhase.DOWNLOADING, finished = true))
    }
}
