package com.evvirio.nimrecord.ui.common

import androidx.compose.runtime.ProduceStateScope
import androidx.work.WorkInfo
import kotlinx.coroutines.flow.FlowCollector

/**
 * FlowCollector that writes the pill state for each emitted [WorkInfo] into the
 * `produceState<TranscribingPillState>` scope.
 */
internal class TranscribingPillRememberTranscribingPillStateClosure1x1x2(
    private val scope: ProduceStateScope<TranscribingPillState>,
) : FlowCollector<WorkInfo?> {
    override suspend fun emit(value: WorkInfo?) {
        // Every emission, null included, overwrites the produced state; nothing is filtered or
        // deduplicated here.
        scope.value = value.toPillState()
    }
}
