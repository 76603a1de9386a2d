/*
 * Orders recording items by the string that the UI state's sortName gives for each, compared with
 * the supplied string comparator.
 */
package com.evvirio.nimrecord.ui.viewmodels

import com.evvirio.nimrecord.data.recordings.RecordingsRepository

class HomeViewModelHomeUiStateCompareByClosure(
    private val comparator: Comparator<String>,
    private val state: HomeViewModel.HomeUiState,
) : Comparator<RecordingsRepository.RecordingItem> {
    override fun compare(a: RecordingsRepository.RecordingItem, b: RecordingsRepository.RecordingItem): Int =
        comparator.compare(state.sortName(a), state.sortName(b))
}
