package com.evvirio.nimrecord.ui.viewmodels

import com.evvirio.nimrecord.data.recordings.db.RecordingCopies
import kotlinx.coroutines.flow.FlowCollector

/**
 * Reloads the list quietly ([HomeViewModel.reloadListQuietly]) whenever the catalog
 * emits a new set of recording copies. The emitted value itself is not inspected.
 */
internal class HomeViewModelWatchCatalogClosure1x2(private val viewModel: HomeViewModel) : FlowCollector<Set<RecordingCopies>> {
    override suspend fun emit(value: Set<RecordingCopies>) {
        // Every emission triggers a reload, even an unchanged set, since equal values are not
        // filtered here.
        viewModel.reloadListQuietly()
    }
}
