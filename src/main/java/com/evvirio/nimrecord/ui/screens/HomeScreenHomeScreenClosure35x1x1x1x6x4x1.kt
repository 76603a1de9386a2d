/*
 * No-argument callback that stores this recording's display name in the shared playback state and
 * starts no playback itself.
 */
package com.evvirio.nimrecord.ui.screens

import androidx.compose.runtime.MutableState

import com.evvirio.nimrecord.data.recordings.RecordingsRepository

internal class HomeScreenHomeScreenClosure35x1x1x1x6x4x1(
    private val item: RecordingsRepository.RecordingItem,
    private val playbackFor: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        playbackFor.value = item.displayName
    }
}
