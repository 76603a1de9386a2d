/*
 * Deletes one document by URI and keeps the recording catalog in step with it. The catalog copy
 * for that URI is removed only when the document reports a successful delete. An exception, or a
 * null DocumentFile, gives false and leaves the catalog untouched.
 */
package com.evvirio.nimrecord.data.recordings

import android.content.Context
import android.net.Uri

import androidx.documentfile.provider.DocumentFile

import com.evvirio.nimrecord.utils.AppLogger

import kotlinx.coroutines.CoroutineScope

internal class RecordingsRepositoryDeleteFileClosure2(
    private val context: Context,
    private val uri: Uri,
) : suspend (CoroutineScope) -> Boolean {

    override suspend fun invoke(scope: CoroutineScope): Boolean {
        val deleted = try {
            val doc = DocumentFile.fromSingleUri(context, uri)
            // The null check short-circuits, so delete is never called when fromSingleUri returns
            // null.
            doc != null && doc.delete()
        } catch (e: Throwable) {
            AppLogger.w("CV:RecordingsRepo", "Failed to delete file $uri: ${e.message}")
            false
        }
        if (deleted) {
            RecordingCatalog.removeCopyByUri(context, uri)
        } else {
            // Keep the catalog entry so the next sweep can retry the delete.
            AppLogger.w(
                "CV:RecordingsRepo",
                "Keeping the catalog entry for $uri so the next sweep can retry the delete"
            )
        }
        return deleted
    }
}
