/*
 * Deletes the file behind each listed Uri in turn, as one suspend block.
 */
package com.evvirio.nimrecord.ui.viewmodels

import android.net.Uri

import com.evvirio.nimrecord.data.recordings.RecordingsRepository

import kotlinx.coroutines.CoroutineScope

internal class HomeViewModelDeleteUrisClosure2x1(
    private val uris: List<Uri>,
    private val viewModel: HomeViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Each Boolean result is dropped, so a failed deletion neither stops the loop nor gets
        // reported.
        uris.forEach { uri ->
            RecordingsRepository.deleteFile(viewModel.appContext, uri)
        }
    }
}
