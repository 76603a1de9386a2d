/*
 * Callback that passes a position in milliseconds unchanged to the view model's seek.
 */
package com.evvirio.nimrecord.ui.screens

import com.evvirio.nimrecord.ui.viewmodels.HomeViewModel

internal class HomeScreenHomeScreenClosure35x1x1x1x6x7x1(
    private val viewModel: HomeViewModel,
) : (Int) -> Unit {
    override fun invoke(positionMs: Int) {
        viewModel.seekTo(positionMs)
    }
}
