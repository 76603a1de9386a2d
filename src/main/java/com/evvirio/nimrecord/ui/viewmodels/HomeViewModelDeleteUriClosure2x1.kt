/*
 * Packages the deletion of one Uri's file as a suspend block over a coroutine scope, ignoring the
 * scope and returning the repository's Boolean unchanged.
 */
package com.evvirio.nimrecord.ui.viewmodels

import android.net.Uri

import com.evvirio.nimrecord.data.recordings.RecordingsRepository

import kotlinx.coroutines.CoroutineScope

internal class HomeViewModelDeleteUriClosure2x1(
    private val viewModel: HomeViewModel,
    private val uri: Uri,
) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean {
        return RecordingsRepository.deleteFile(viewModel.appContext, uri)
    }
}
