package com.evvirio.nimrecord.ui.viewmodels

import com.evvirio.nimrecord.data.health.SetupFingerprint
import com.evvirio.nimrecord.data.health.SetupHealth
import com.evvirio.nimrecord.data.health.SetupHealthDeriver
import com.evvirio.nimrecord.data.health.SetupHealthStore
import kotlinx.coroutines.CoroutineScope

// Derives the setup health from the stored report and the current fingerprint; any failure yields null.

internal class HomeViewModelReloadHealthQuietlyHealthClosure1x1(
    private val viewModel: HomeViewModel
) : suspend (CoroutineScope) -> SetupHealth? {
    /**
     * Any exception from reading the store, building the fingerprint or deriving becomes null;
     * runCatching also swallows CancellationException here.
     */
    override suspend fun invoke(scope: CoroutineScope): SetupHealth? = runCatching {
        SetupHealthDeriver.derive(
            SetupHealthStore(viewModel.appContext).read(),
            SetupFingerprint.of(viewModel.preferences)
        )
    }.getOrNull()
}
