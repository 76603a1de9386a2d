/*
 * Callback taking a URI that marks which recording is playing and then starts playback through the
 * view model.
 */
package com.evvirio.nimrecord.ui.screens

import android.net.Uri

import androidx.compose.runtime.MutableState

import com.evvirio.nimrecord.data.recordings.RecordingsRepository
import com.evvirio.nimrecord.ui.viewmodels.HomeViewModel

internal class HomeScreenHomeScreenClosure35x1x1x1x6x3x1(
    private val item: RecordingsRepository.RecordingItem,
    private val viewModel: HomeViewModel,
    private val playbackFor: MutableState<String?>,
) : (Uri) -> Unit {
    override fun invoke(uri: Uri) {
        // The shared state holds the item's display name, not the URI, to mark the playing row.
        playbackFor.value = item.displayName
        viewModel.play(uri)
    }
}
