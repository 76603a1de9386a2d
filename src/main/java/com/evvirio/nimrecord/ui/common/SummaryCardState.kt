package com.evvirio.nimrecord.ui.common

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.evvirio.nimrecord.data.transcripts.db.CallSummaryEntry
import com.evvirio.nimrecord.data.transcripts.db.TranscriptDatabase
import com.evvirio.nimrecord.summary.SummaryBlocker
import com.evvirio.nimrecord.summary.SummaryDocument
import com.evvirio.nimrecord.summary.SummaryModel
import com.evvirio.nimrecord.summary.SummaryScheduler
import com.evvirio.nimrecord.transcription.model.ModelRepository
import kotlinx.coroutines.flow.combine

/** What a recording's summary card shows. */
sealed interface SummaryCardState {
    /** The summary is being written; [percent] done. */
    data class Running(val percent: Int) : SummaryCardState

    data class Ready(val summary: SummaryDocument) : SummaryCardState

    /** A summary can be asked for. */
    data object Offered : SummaryCardState

    /** The last run failed. */
    data object Failed : SummaryCardState

    /** A summary cannot start now, for [blocker]. */
    data class Blocked(val blocker: SummaryBlocker) : SummaryCardState
}

/** The summary [entry] stores, or null when its document cannot be read. */
internal fun parseSummary(entry: CallSummaryEntry): SummaryDocument? = SummaryDocument.parse(entry.document)

/** Whether the summary model is installed. */
internal fun checkInstalled(context: Context): Boolean = ModelRepository.isInstalled(context, SummaryModel.DEFAULT)

/** Whether work in [state] is still to finish. */
internal fun isPending(state: WorkInfo.State?): Boolean = state != null && !state.isFinished

/** The card state of [displayName]'s summary, following its stored summary and its work. */
@Composable
fun rememberSummaryCardState(displayName: String): State<SummaryCardState> {
    val context = LocalContext.current
    val appContext = remember(context) { context.applicationContext }
    return produceState<SummaryCardState>(SummaryCardState.Offered, displayName) {
        combine(
            TranscriptDatabase.get(appContext).summaryDao().observe(displayName),
            WorkManager.getInstance(appContext).getWorkInfosByTagFlow(SummaryScheduler.tagFor(displayName)),
        ) { entry, works -> entry to (works.firstOrNull { !it.state.isFinished } ?: works.lastOrNull()) }
            .collect(SummaryStateCollector(this, appContext, displayName))
    }
}
