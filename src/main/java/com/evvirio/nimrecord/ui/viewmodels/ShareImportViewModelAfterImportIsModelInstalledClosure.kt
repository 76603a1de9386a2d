/*
 * A suspend closure that returns whether ModelRepository reports the model picked by
 * viewModel.modelOf(context) as installed; the check runs on the caller's dispatcher, with no
 * context switch here.
 */
package com.evvirio.nimrecord.ui.viewmodels

import android.app.Application

import com.evvirio.nimrecord.transcription.model.ModelRepository

import kotlinx.coroutines.CoroutineScope

/**
 * Checks whether the model chosen for [context] is installed.
 */
internal class ShareImportViewModelAfterImportIsModelInstalledClosure(
    private val context: Application,
    private val viewModel: ShareImportViewModel,
) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean =
        ModelRepository.isInstalled(context, viewModel.modelOf(context))
}
