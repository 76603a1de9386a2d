/*
 * Orders recording items by duration, longest first.
 */
package com.evvirio.nimrecord.ui.viewmodels

import com.evvirio.nimrecord.data.recordings.RecordingsRepository

class HomeViewModelHomeUiStateSortedByDescendingClosure : Comparator<RecordingsRepository.RecordingItem> {
    override fun compare(a: RecordingsRepository.RecordingItem, b: RecordingsRepository.RecordingItem): Int {
        // An unknown duration becomes -1, which places it after any item with a known duration of
        // 0 or more.
        val aDuration = a.durationSeconds ?: -1L
        val bDuration = b.durationSeconds ?: -1L
        return compareValues(bDuration, aDuration)
    }
}
