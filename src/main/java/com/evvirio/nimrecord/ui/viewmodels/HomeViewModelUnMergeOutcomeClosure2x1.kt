package com.evvirio.nimrecord.ui.viewmodels

import androidx.lifecycle.viewModelScope
import com.evvirio.nimrecord.data.merge.MergeService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Action: split a merged recording back into its parts. Each part's progress is
 * passed to [onPartProgress] from a coroutine launched in the view model scope.
 */
internal class HomeViewModelUnMergeOutcomeClosure2x1(
    private val viewModel: HomeViewModel,
    private val mergedName: String,
    private val onPartProgress: (part: Int, done: Boolean) -> Unit,
) : suspend (CoroutineScope) -> MergeService.Outcome {
    /**
     * Progress callbacks are relaunched in viewModelScope, so onPartProgress runs on that scope's
     * dispatcher and is not cancelled with the passed scope.
     */
    override suspend fun invoke(scope: CoroutineScope): MergeService.Outcome =
        MergeService.unMerge(viewModel.appContext, mergedName) { part, done ->
            viewModel.viewModelScope.launch { onPartProgress(part, done) }
        }
}
