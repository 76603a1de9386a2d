package com.evvirio.nimrecord.ui.viewmodels

import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import com.evvirio.nimrecord.data.recordings.RecordingCatalog
import com.evvirio.nimrecord.utils.AppLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// If the recording's file no longer exists, removes its catalog entry and refreshes the feeds.
// A failed existence check counts as "not missing".

internal class HomeViewModelPruneIfMissingClosure(
    private val uri: Uri,
    private val viewModel: HomeViewModel
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val gone = withContext(Dispatchers.IO) {
            // A null DocumentFile gives null rather than false, so it counts as present, like a
            // thrown error.
            runCatching { DocumentFile.fromSingleUri(viewModel.appContext, uri)?.exists() == false }.getOrDefault(false)
        }
        if (!gone) return
        AppLogger.i("CV:HomeViewModel", "Recording gone (deleted outside the app); pruning stale entry: $uri")
        // The catalog entry is removed before refresh so the refreshed feeds no longer list it.
        withContext(Dispatchers.IO) { RecordingCatalog.removeCopyByUri(viewModel.appContext, uri) }
        viewModel.refresh()
    }
}
