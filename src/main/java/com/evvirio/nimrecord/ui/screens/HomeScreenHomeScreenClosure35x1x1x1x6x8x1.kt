/*
 * No-argument callback bound to one recording item at construction; invoking it asks the view
 * model to delete that item.
 */
package com.evvirio.nimrecord.ui.screens

import com.evvirio.nimrecord.data.recordings.RecordingsRepository
import com.evvirio.nimrecord.ui.viewmodels.HomeViewModel

internal class HomeScreenHomeScreenClosure35x1x1x1x6x8x1(
    private val viewModel: HomeViewModel,
    private val item: RecordingsRepository.RecordingItem,
) : () -> Unit {
    override fun invoke() {
        viewModel.deleteRecording(item)
    }
}
