/*
 * Deletes one recording wherever it may exist. It first deletes the picked URI, then same-named
 * copies and sidecars under the recording folder and drive folder roots from preferences. Each
 * step catches its own errors, so one failure does not stop the rest. The result is true if any
 * step deleted something.
 */
package com.evvirio.nimrecord.data.recordings

import android.content.Context

import androidx.documentfile.provider.DocumentFile

import com.evvirio.nimrecord.data.AppPreferences
import com.evvirio.nimrecord.utils.AppLogger

import kotlinx.coroutines.CoroutineScope

internal class RecordingsRepositoryDeleteRecordingClosure2(
    private val context: Context,
    private val item: RecordingsRepository.RecordingItem,
) : suspend (CoroutineScope) -> Boolean {

    override suspend fun invoke(scope: CoroutineScope): Boolean {
        var deletedAny = false
        try {
            val doc = DocumentFile.fromSingleUri(context, item.uri)
            if (doc != null && doc.delete()) deletedAny = true
        } catch (e: Throwable) {
            AppLogger.w("CV:RecordingsRepo", "Failed to delete ${item.uri}: ${e.message}")
        }

        val prefs = AppPreferences(context)
        // listOfNotNull drops unset roots; with neither root set, only the direct URI delete runs.
        val roots = listOfNotNull(prefs.recordingFolderUri, prefs.driveFolderUri)
        for (root in roots) {
            try {
                if (RecordingsRepository.deleteWithSidecars(context, root, item.displayName)) deletedAny = true
            } catch (e: Throwable) {
                AppLogger.w("CV:RecordingsRepo", "Failed to delete copy of ${item.displayName} in $root: ${e.message}")
            }
        }

        // The name leaves the catalog even when nothing was deleted.
        RecordingCatalog.removeName(context, item.displayName)
        return deletedAny
    }
}
