package com.evvirio.nimrecord.ui.common

import android.content.Context
import androidx.compose.runtime.ProduceStateScope
import androidx.work.WorkInfo
import com.evvirio.nimrecord.data.transcripts.db.CallSummaryEntry
import com.evvirio.nimrecord.summary.SummaryQueue
import com.evvirio.nimrecord.summary.SummaryScheduler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector

/**
 * Folds the (summary, work) flow pairs into the single [SummaryCardState] each card
 * renders, in priority order: a live worker shows progress; a stored summary wins over
 * any stale/failed job record; a failed job shows Failed; otherwise Offered sits behind
 * whatever model-readiness gate [SummaryQueue.blockerFor] names.
 */
internal class SummaryStateCollector(
    private val scope: ProduceStateScope<SummaryCardState>,
    private val appContext: Context,
    private val displayName: String,
) : FlowCollector<Pair<CallSummaryEntry?, WorkInfo?>> {
    override suspend fun emit(value: Pair<CallSummaryEntry?, WorkInfo?>) {
        val (entry, work) = value
        scope.value =
            when {
                // The !! holds only if isPending is false for a null state. A missing percent
                // shows as 0.
                isPending(work?.state) -> SummaryCardState.Running(SummaryScheduler.percentOf(work!!.progress) ?: 0)
                // Parse the stored summary off the main thread.
                entry != null ->
                    withContext(Dispatchers.Default) { parseSummary(entry) }?.let {
                        SummaryCardState.Ready(it)
                    } ?: SummaryCardState.Offered
                // This is reached only when no summary is stored, so a stored summary hides an old
                // failure.
                work?.state == WorkInfo.State.FAILED -> SummaryCardState.Failed
                else -> {
                    // checkInstalled runs on Dispatchers.IO instead of the collecting thread.
                    val installed = withContext(Dispatchers.IO) { checkInstalled(appContext) }
                    // A null blocker means nothing gates the model, so the card is Offered.
                    SummaryQueue.blockerFor(appContext, displayName, installed)?.let {
                        SummaryCardState.Blocked(it)
                    } ?: SummaryCardState.Offered
                }
            }
    }
}
