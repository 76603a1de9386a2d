/*
 * Click callback that stores the whole recording item in the shared mergeFor state, so Compose
 * readers of that state recompose.
 */
package com.evvirio.nimrecord.ui.screens

import androidx.compose.runtime.MutableState

import com.evvirio.nimrecord.data.recordings.RecordingsRepository

internal class HomeScreenHomeScreenClosure35x1x1x1x6x13x1(
    private val item: RecordingsRepository.RecordingItem,
    private val mergeFor: MutableState<RecordingsRepository.RecordingItem?>
) : () -> Unit {
    override fun invoke() {
        mergeFor.value = item
    }
}
