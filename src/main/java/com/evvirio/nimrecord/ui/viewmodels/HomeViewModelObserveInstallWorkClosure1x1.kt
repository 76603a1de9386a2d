package com.evvirio.nimrecord.ui.viewmodels

import androidx.work.WorkInfo
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

// Updater install work: progress of the running job (or -1) plus the current update tags.

internal class HomeViewModelObserveInstallWorkClosure1x1(
    private val viewModel: HomeViewModel
) : FlowCollector<List<WorkInfo>> {
    override suspend fun emit(infos: List<WorkInfo>) {
        // Finished jobs are skipped; the first unfinished one, if any, supplies the progress.
        val running = infos.firstOrNull { !it.state.isFinished }
        // Stays -1 when no job runs or the job hasn't yet reported progress_percent.
        val pct = running?.progress?.getInt("progress_percent", -1) ?: -1
        viewModel._uiState.update { it.copy(
            installInProgress = running != null,
            installPercent = pct,
            // The popup version key; see [updatePopupTag].
            updatePopupTag = viewModel.updatePopupTag(),
            // Re-read on install-state changes too.
            availableUpdateTag = viewModel.preferences.availableUpdateTag,
        ) }
    }
}
