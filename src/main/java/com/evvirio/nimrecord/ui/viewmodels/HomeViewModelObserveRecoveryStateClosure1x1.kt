package com.evvirio.nimrecord.ui.viewmodels

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

// Recomputes the status line whenever the recovery state changes.

internal class HomeViewModelObserveRecoveryStateClosure1x1(private val viewModel: HomeViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(recovering: Boolean) {
        // The emitted flag itself is ignored; each emission just triggers computeStatus.
        viewModel._uiState.update { it.copy(status = viewModel.computeStatus()) }
    }
}
