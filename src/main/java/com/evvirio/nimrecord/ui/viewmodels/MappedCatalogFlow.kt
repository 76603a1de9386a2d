package com.evvirio.nimrecord.ui.viewmodels

import com.evvirio.nimrecord.data.recordings.db.RecordingCopies

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Passes every upstream emission through CatalogSetMapCollector before it reaches the collector.
class MappedCatalogFlow(private val upstream: Flow<List<RecordingCopies>>) : Flow<Set<RecordingCopies>> {
    override suspend fun collect(collector: FlowCollector<Set<RecordingCopies>>) {
        // A fresh CatalogSetMapCollector wraps each collector, so every collect call re-collects
        // upstream on its own.
        upstream.collect(CatalogSetMapCollector(collector))
    }
}
