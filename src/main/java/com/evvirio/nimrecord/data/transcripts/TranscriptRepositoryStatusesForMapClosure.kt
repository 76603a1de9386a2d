package com.evvirio.nimrecord.data.transcripts

import com.evvirio.nimrecord.data.transcripts.db.TranscriptEntry
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Maps upstream rows to a status per requested display name; a name
// without a row reads NONE.
class TranscriptRepositoryStatusesForMapClosure(
    private val upstream: Flow<List<TranscriptEntry>>,
    private val displayNames: List<String>,
) : Flow<Map<String, TranscriptStatus>> {
    override suspend fun collect(collector: FlowCollector<Map<String, TranscriptStatus>>) {
        upstream.collect { rows ->
            val byName = rows.associate { it.displayName to TranscriptStatus.of(it.state) }
            val allNames: Map<String, TranscriptStatus> = buildMap {
                for (name in displayNames) put(name, byName[name] ?: TranscriptStatus.NONE)
            }
            collector.emit(allNames)
        }
    }
}
