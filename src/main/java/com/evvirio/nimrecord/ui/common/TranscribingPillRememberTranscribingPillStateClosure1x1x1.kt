package com.evvirio.nimrecord.ui.common

import androidx.work.WorkInfo

/** The first RUNNING [WorkInfo] across the sweep and manual work lists, or null. */
internal class TranscribingPillRememberTranscribingPillStateClosure1x1x1 :
    suspend (List<WorkInfo>, List<WorkInfo>) -> WorkInfo? {
    /**
     * Sweep entries come first, so a running sweep item wins; two empty lists give null.
     */
    override suspend fun invoke(sweep: List<WorkInfo>, manual: List<WorkInfo>): WorkInfo? =
        (sweep + manual).firstOrNull { it.state == WorkInfo.State.RUNNING }
}
