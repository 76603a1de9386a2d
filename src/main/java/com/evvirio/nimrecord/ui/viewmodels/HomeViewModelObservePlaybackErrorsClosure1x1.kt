package com.evvirio.nimrecord.ui.viewmodels

import android.net.Uri
import kotlinx.coroutines.flow.FlowCollector

// Playback errors: each failing uri is handed to pruneIfMissing once, which prunes the item only if
// its file is gone. Leaving the error state resets the marker.

internal class HomeViewModelObservePlaybackErrorsClosure1x1(
    private val viewModel: HomeViewModel
) : FlowCollector<RecordingPlaybackController.PlaybackState> {
    override suspend fun emit(state: RecordingPlaybackController.PlaybackState) {
        val uri = state.activeUri
        if (state.phase == RecordingPlaybackController.Phase.ERROR && uri != null) {
            // The same error state can arrive more than once, so pruneIfMissing runs once per
            // failing uri.
            if (uri != viewModel.lastHandledErrorUri) {
                viewModel.lastHandledErrorUri = uri
                viewModel.pruneIfMissing(uri)
            }
        } else {
            // Any non-error state clears the marker, so a later error on the same uri is handled
            // again.
            viewModel.lastHandledErrorUri = null
        }
    }
}
