/*
 * Starts a share import: it checks setup off the main thread and asks SharedAudio for a verdict.
 * It then either publishes a refusal state or stores the source, describes the file and publishes
 * a Deciding state.
 */
package com.evvirio.nimrecord.ui.viewmodels

import android.app.Application
import android.net.Uri

import com.evvirio.nimrecord.data.recordings.AudioImport
import com.evvirio.nimrecord.data.recordings.SharedAudio
import com.evvirio.nimrecord.utils.AppLogger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Disk I/O (setup check + describe) runs on [Dispatchers.IO].
 */
internal class ShareImportViewModelBeginClosure(
    private val action: String?,
    private val source: Uri?,
    private val viewModel: ShareImportViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The setup check runs first because verdictFor takes its result as an input.
        val setUp = withContext(Dispatchers.IO) { viewModel.isAppSetUp(viewModel.getApplication<Application>()) }

        // Only whether a stream is present is passed, not the Uri itself.
        when (val verdict = SharedAudio.verdictFor(action, source != null, setUp)) {
            is SharedAudio.Verdict.Refuse -> {
                AppLogger.w("CV:ShareImport", "Share refused (${verdict.reason}): action=$action, stream=${source != null}")
                viewModel._state.value = ShareImportViewModel.State.ShareRefused(verdict.reason)
            }
            SharedAudio.Verdict.Import -> {
                // requireNotNull throws IllegalArgumentException on a null source, ending this
                // coroutine before any state is set.
                viewModel.source = requireNotNull(source)

                val description = withContext(Dispatchers.IO) {
                    AudioImport.describe(viewModel.getApplication<Application>(), requireNotNull(source))
                }

                // The state becomes Deciding only after describe returns, so if describe throws,
                // the earlier state stays.
                viewModel._state.value =
                    ShareImportViewModel.State.Deciding(
                        displayName = description.displayName,
                        sizeBytes = description.sizeBytes,
                    )
            }
        }
    }
}
