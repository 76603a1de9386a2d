package com.evvirio.nimrecord.ui.viewmodels

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

// The tag store's reactive flow. Also drops a tag filter whose tag no longer exists anywhere, so it
// can't hide the whole list.

internal class HomeViewModelObserveTagsClosure1x1(
    private val viewModel: HomeViewModel
) : FlowCollector<Map<String, Set<String>>> {
    override suspend fun emit(assignments: Map<String, Set<String>>) {
        viewModel._uiState.update { state ->
            val filter = state.tagFilter?.takeIf { tag -> assignments.values.any { tag in it } }
            state.copy(assignments = assignments, tagFilter = filter)
        }
    }
}
