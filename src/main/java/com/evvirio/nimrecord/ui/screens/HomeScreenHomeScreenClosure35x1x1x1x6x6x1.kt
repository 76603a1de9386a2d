/*
 * No-argument callback that only asks the view model to resume playback.
 */
package com.evvirio.nimrecord.ui.screens

import com.evvirio.nimrecord.ui.viewmodels.HomeViewModel

internal class HomeScreenHomeScreenClosure35x1x1x1x6x6x1(
    private val viewModel: HomeViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.resumePlayback()
    }
}
