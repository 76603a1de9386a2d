/*
 * Exposes a flow of possibly missing transcripts as a flow of Read results, emitting one per
 * upstream value in order.
 */
package com.evvirio.nimrecord.data.transcripts

import com.evvirio.nimrecord.data.transcripts.db.TranscriptWithSegments
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Wraps each upstream transcript in a TranscriptRead.Read.
class TranscriptRepositoryTranscriptMapClosure(
    private val upstream: Flow<TranscriptWithSegments?>,
) : Flow<TranscriptRepository.TranscriptRead.Read> {
    override suspend fun collect(collector: FlowCollector<TranscriptRepository.TranscriptRead.Read>) {
        // A null transcript is wrapped too, so collectors see Read(null) rather than a skipped
        // value.
        upstream.collect { collector.emit(TranscriptRepository.TranscriptRead.Read(it)) }
    }
}
