/*
 * Callback that asks the view model to delete the URI passed to it.
 */
package com.evvirio.nimrecord.ui.screens

import android.net.Uri

import com.evvirio.nimrecord.ui.viewmodels.HomeViewModel

internal class HomeScreenHomeScreenClosure35x1x1x1x6x9x1(
    private val viewModel: HomeViewModel,
) : (Uri) -> Unit {
    override fun invoke(uri: Uri) {
        viewModel.deleteUri(uri)
    }
}
