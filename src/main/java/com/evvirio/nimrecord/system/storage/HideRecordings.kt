/*
 * Keeps a `.nomedia` marker in the chosen recording folder in step with the hide-recordings
 * preference. apply reads the folder and preferences, looks for a marker, and lets decide pick
 * create, delete or nothing; applyAsync runs the same work on a background daemon thread. A marker
 * is removed only when the nomediaCreatedByUs preference says this code made it, and that flag
 * changes only after the file operation succeeds. After either change, a folder on primary storage
 * is handed to the media scanner so media apps can notice.
 */
package com.evvirio.nimrecord.system.storage

import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract

import androidx.documentfile.provider.DocumentFile

import com.evvirio.nimrecord.data.AppPreferences
import com.evvirio.nimrecord.utils.AppLogger

import java.io.File

/** Hides this app's recordings from other media players by dropping a `.nomedia` marker in the folder. */
object HideRecordings {
    private const val TAG = "CV:HideRecordings"
    const val MARKER = ".nomedia"

    enum class Action { CREATE, DELETE, NONE }

    /** Only a marker this app created itself is ever removed. */
    fun decide(wanted: Boolean, exists: Boolean, createdByUs: Boolean): Action = when {
        // Example: hiding on with no marker gives CREATE, while hiding on with any marker present
        // gives NONE.
        wanted && !exists -> Action.CREATE
        // A marker placed by the user or another app has createdByUs false, so turning hiding off
        // leaves it and gives NONE.
        !wanted && exists && createdByUs -> Action.DELETE
        else -> Action.NONE
    }

    fun applyAsync(context: Context) {
        val app = context.applicationContext
        // Failures are only logged here, so a caller of applyAsync never receives an exception
        // from this work.
        Thread {
            runCatching { apply(app) }.onFailure {
                AppLogger.w(TAG, "Could not apply: ${it.message}")
            }
        }.apply { isDaemon = true; name = "cv-hide-recordings" }.start()
    }

    /**
     * Serialises overlapping calls so two threads cannot both find no marker and both create one.
     */
    @Synchronized
    fun apply(context: Context) {
        val prefs = AppPreferences(context)
        // With no folder chosen, or a tree that cannot be opened, the call does nothing.
        val folderUri = prefs.recordingFolderUri ?: return
        val folder = DocumentFile.fromTreeUri(context, folderUri) ?: return
        val marker = findMarker(context, folderUri, folder)
        when (decide(prefs.isHideRecordingsEnabled, marker != null, prefs.nomediaCreatedByUs)) {
            Action.CREATE -> {
                val created = folder.createFile("application/octet-stream", MARKER)
                // A provider may hand back the file under a different name, so the flag is set
                // only when the exact name came back.
                if (created?.name == MARKER) {
                    prefs.nomediaCreatedByUs = true
                    AppLogger.i(TAG, "Recordings hidden from media apps")
                    rescan(context, folderUri)
                } else {
                    // A file that came back under another name is useless as a marker
                    created?.delete()
                    AppLogger.w(TAG, "The folder would not take a $MARKER file (got ${created?.name})")
                }
            }
            Action.DELETE -> {
                // If deletion fails the flag stays true, so the next call gets DELETE from decide
                // again and retries.
                if (marker?.delete() == true) {
                    prefs.nomediaCreatedByUs = false
                    AppLogger.i(TAG, "Recordings visible to media apps again")
                    rescan(context, folderUri)
                }
            }
            Action.NONE -> Unit
        }
    }

    private fun rescan(context: Context, folderUri: Uri) {
        // Only primary-storage folders have a file path for the scanner; other volumes are skipped
        // without a rescan.
        val path = primaryPathOf(folderUri) ?: return
        runCatching {
            // Both the marker path and the folder path are scanned, with no mime types and no
            // completion callback.
            MediaScannerConnection.scanFile(
                context.applicationContext,
                arrayOf(File(path, MARKER).path, path),
                null,
                null
            )
        }.onFailure { AppLogger.d(TAG, "Rescan request failed: ${it.message}") }
    }

    private fun findMarker(context: Context, treeUri: Uri, folder: DocumentFile): DocumentFile? {
        // Builds the marker's document URI from the folder's id to check it directly; if that
        // throws or finds nothing, findFile searches the folder's listing instead.
        val direct = runCatching {
            val docId = DocumentsContract.getDocumentId(folder.uri)
            DocumentFile.fromSingleUri(
                context,
                DocumentsContract.buildDocumentUriUsingTree(treeUri, "$docId/$MARKER")
            )?.takeIf { it.exists() }
        }.getOrNull()
        return direct ?: folder.findFile(MARKER)
    }

    /** Maps a tree on primary storage to its file path; other volumes give null. */
    private fun primaryPathOf(treeUri: Uri): String? = runCatching {
        val docId = DocumentsContract.getTreeDocumentId(treeUri)
        // Example: tree id primary:Music/Rec maps to Music/Rec under external storage, while any
        // other id returns null from the function.
        if (!docId.startsWith("primary:")) return null
        File(Environment.getExternalStorageDirectory(), docId.removePrefix("primary:")).path
    }.getOrNull()
}
