/*
 * Click callback that turns on selection mode for the recordings list and toggles one recording's
 * URI in the shared selection set.
 */
package com.evvirio.nimrecord.ui.screens

import android.net.Uri

import androidx.compose.runtime.MutableState

import com.evvirio.nimrecord.data.recordings.RecordingsRepository

internal class HomeScreenHomeScreenClosure35x1x1x1x6x2x1(
    private val item: RecordingsRepository.RecordingItem,
    private val recordingsSelecting: MutableState<Boolean>,
    private val selection: MutableState<Set<Uri>>
) : () -> Unit {
    override fun invoke() {
        // This is set to true even when the toggle below empties the set; for example, {a} toggled
        // with a gives {}.
        recordingsSelecting.value = true
        // Toggle the item's membership in the selection.
        selection.value =
            if (item.uri in selection.value) selection.value - item.uri else selection.value + item.uri
    }
}
