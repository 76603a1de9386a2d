/*
 * Packages the deletion of one recording item as a suspend block that takes a coroutine scope and
 * yields the repository's Boolean result.
 */
package com.evvirio.nimrecord.ui.viewmodels

import com.evvirio.nimrecord.data.recordings.RecordingsRepository

import kotlinx.coroutines.CoroutineScope

internal class HomeViewModelDeleteRecordingClosure2x1(
    private val viewModel: HomeViewModel,
    private val item: RecordingsRepository.RecordingItem,
) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean {
        return RecordingsRepository.deleteRecording(viewModel.appContext, item)
    }
}
