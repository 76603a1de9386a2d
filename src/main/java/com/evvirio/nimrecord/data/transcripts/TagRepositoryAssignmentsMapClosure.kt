/*
 * Re-emits each upstream list of tag rows as a map from display name to that name's tags, one map
 * per list.
 */
package com.evvirio.nimrecord.data.transcripts

import com.evvirio.nimrecord.data.transcripts.db.RecordingTagEntry
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Groups every tag assignment by displayName into a set of tags. */
class TagRepositoryAssignmentsMapClosure(
    private val upstream: Flow<List<RecordingTagEntry>>,
) : Flow<Map<String, Set<String>>> {
    override suspend fun collect(collector: FlowCollector<Map<String, Set<String>>>) {
        // An empty list emits an empty map.
        upstream.collect { rows ->
            collector.emit(rows.groupBy({ it.displayName }, { it.tag }).mapValues { it.value.toSet() })
        }
    }
}
