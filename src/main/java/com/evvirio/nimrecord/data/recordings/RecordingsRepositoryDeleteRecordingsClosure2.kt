/*
 * Bulk-deletes a selection of recordings in two passes, then drops each name from the catalog. The
 * direct URI pass ignores each delete result. The folder pass lists each configured root once and
 * matches children against precomputed name sets. This avoids one lookup per selected item.
 */
package com.evvirio.nimrecord.data.recordings

import android.content.Context

import androidx.documentfile.provider.DocumentFile

import com.evvirio.nimrecord.data.AppPreferences
import com.evvirio.nimrecord.system.interop.TranscriptSidecar
import com.evvirio.nimrecord.utils.AppLogger

import kotlinx.coroutines.CoroutineScope

internal class RecordingsRepositoryDeleteRecordingsClosure2(
    private val items: List<RecordingsRepository.RecordingItem>,
    private val context: Context,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // An empty selection returns before preferences are read or any folder is listed.
        if (items.isEmpty()) return
        // First pass: delete every picked URI directly.
        for (item in items) {
            try {
                DocumentFile.fromSingleUri(context, item.uri)?.delete()
            } catch (e: Throwable) {
                AppLogger.w("CV:RecordingsRepo", "Failed to delete ${item.uri}: ${e.message}")
            }
        }
        // Second pass: walk the configured folders and delete any file whose name matches one
        // of the selected recordings, along with its transcript sidecar.
        val targetNames = items.mapTo(HashSet()) { it.displayName }
        val targetSidecars = items.mapTo(HashSet()) { TranscriptSidecar.sidecarNameFor(it.displayName) }
        val prefs = AppPreferences(context)
        val roots = listOfNotNull(prefs.recordingFolderUri, prefs.driveFolderUri)
        for (root in roots) {
            try {
                val dir = DocumentFile.fromTreeUri(context, root) ?: continue
                for (child in dir.listFiles()) {
                    // Directories are skipped even when their name matches, and a null child name
                    // matches neither set.
                    if (child.isFile && (child.name in targetNames || child.name in targetSidecars)) {
                        child.delete()
                    }
                }
            } catch (e: Throwable) {
                // A failure ends work on this root only; the other root and the catalog cleanup
                // still run.
                AppLogger.w("CV:RecordingsRepo", "Failed to delete copies in $root: ${e.message}")
            }
        }
        for (item in items) {
            RecordingCatalog.removeName(context, item.displayName)
        }
    }
}
