/*
 * Runs a merge of primary with others as a suspend block over a coroutine scope and returns the
 * merge service's Outcome. The scope passed in is not used.
 */
package com.evvirio.nimrecord.ui.viewmodels

import androidx.lifecycle.viewModelScope

import com.evvirio.nimrecord.data.merge.MergePhase
import com.evvirio.nimrecord.data.merge.MergeService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class HomeViewModelMergeOutcomeClosure3x1(
    private val viewModel: HomeViewModel,
    private val primary: String,
    private val others: List<String>,
    private val onPartProgress: (Int) -> Unit,
    private val onPhase: (MergePhase) -> Unit,
) : suspend (CoroutineScope) -> MergeService.Outcome {
    /**
     * Each progress index or phase is handed to a new launch, so the merge continues without
     * waiting for onPartProgress or onPhase to finish.
     */
    override suspend fun invoke(scope: CoroutineScope): MergeService.Outcome {
        // Merge callbacks are forwarded through the view model scope.
        return MergeService.merge(
            viewModel.appContext,
            primary,
            others,
            { index -> viewModel.viewModelScope.launch { onPartProgress(index) } },
            { phase -> viewModel.viewModelScope.launch { onPhase(phase) } },
        )
    }
}
