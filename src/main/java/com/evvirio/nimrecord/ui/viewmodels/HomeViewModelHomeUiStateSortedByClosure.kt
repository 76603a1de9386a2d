/*
 * Orders recording items by time, earliest first.
 */
package com.evvirio.nimrecord.ui.viewmodels

import com.evvirio.nimrecord.data.recordings.RecordingsRepository

class HomeViewModelHomeUiStateSortedByClosure : Comparator<RecordingsRepository.RecordingItem> {
    override fun compare(
        a: RecordingsRepository.RecordingItem,
        b: RecordingsRepository.RecordingItem,
    ): Int {
        // If startedAtMillis is missing, lastModified is used instead, so an item with a null
        // start and lastModified 500 sorts before one started at 900.
        val aTime = a.startedAtMillis ?: a.lastModified
        val bTime = b.startedAtMillis ?: b.lastModified
        return compareValues(aTime, bTime)
    }
}
