package com.evvirio.nimrecord.ui.viewmodels

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

// The favourite-stars collector. Also turns `favouritesOnly` off when the last favourite is removed.

internal class HomeViewModelObserveFavouritesClosure1x1(
    private val viewModel: HomeViewModel
) : FlowCollector<List<String>> {
    override suspend fun emit(names: List<String>) {
        // Duplicate names collapse into the set, and favouritesOnly can stay on only while at
        // least one favourite remains.
        viewModel._uiState.update { it.copy(
            favourites = names.toSet(),
            favouritesOnly = it.favouritesOnly && names.isNotEmpty()
        ) }
    }
}
