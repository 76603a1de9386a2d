/*
 * A suspend action that lists the stored recordings using the view model's application context.
 */
package com.evvirio.nimrecord.ui.viewmodels

import com.evvirio.nimrecord.data.recordings.RecordingsRepository
import kotlinx.coroutines.CoroutineScope

/**
 * Action: list the stored recordings through the repository.
 */
internal class HomeViewModelStartListPassListedClosure1x1(
    private val viewModel: HomeViewModel,
) : suspend (CoroutineScope) -> List<RecordingsRepository.RecordingItem> {
    /**
     * The result comes straight from the repository, with no filtering or mapping here.
     */
    override suspend fun invoke(scope: CoroutineScope): List<RecordingsRepository.RecordingItem> =
        RecordingsRepository.listRecordings(viewModel.appContext)
}
