package com.evvirio.nimrecord.ui.viewmodels

import com.evvirio.nimrecord.data.health.SetupHealth
import kotlinx.coroutines.CoroutineScope

/** Run the setup health sweep for the current recorder status. */
internal class HomeViewModelStartListPassHealthClosure1x1(
    private val viewModel: HomeViewModel,
    private val status: HomeViewModel.HomeStatus,
) : suspend (CoroutineScope) -> SetupHealth {
    /**
     * Readiness comes from the status captured at construction, not re-read when the sweep runs.
     */
    override suspend fun invoke(scope: CoroutineScope): SetupHealth =
        viewModel.sweepSetupHealth(status.isReady())
}
