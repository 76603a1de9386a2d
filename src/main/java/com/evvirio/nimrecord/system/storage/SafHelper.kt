package com.evvirio.nimrecord.system.storage

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.documentfile.provider.DocumentFile
import com.evvirio.nimrecord.utils.AppLogger

/** Storage Access Framework helpers for the recording folders. */
object SafHelper {

    /** Providers that keep documents on the phone itself. */
    private val LOCAL_AUTHORITIES = setOf(
        "com.android.externalstorage.documents",
        "com.android.providers.downloads.documents",
        "com.android.providers.media.documents",
    )

    /**
     * True for a folder of a cloud provider (Drive, OneDrive, ...): recordings must be written to a
     * folder on the phone, so such folders are refused as the recording folder.
     */
    fun isCloudFolder(uri: Uri?): Boolean {
        val authority = uri?.authority ?: return false
        return uri.scheme == "content" && authority !in LOCAL_AUTHORITIES
    }

    private const val TAG = "CV:Saf"

    /** The outcome of [copyFileToFolder]. */
    sealed interface CopyResult {
        /** Copied into the new document [uri]. */
        data class Copied(val uri: Uri) : CopyResult

        /** The folder already holds a complete copy at [uri]. */
        data class AlreadyPresent(val uri: Uri) : CopyResult

        /** Nothing usable was written, for [reason]. */
        data class Failed(val reason: String) : CopyResult
    }

    /** The folder's name as the provider shows it, or null when there is none or it can't be read. */
    fun getFolderDisplayNameOrNull(context: Context, uri: Uri?): String? = uri?.let {
        runCatching { DocumentFile.fromTreeUri(context, it)?.name }.getOrNull()
            ?: it.lastPathSegment?.substringAfterLast(':')?.takeIf { name -> name.isNotBlank() }
    }

    /** Whether the tree [uri] still names an existing folder the app can reach. */
    fun isFolderValid(context: Context, uri: Uri): Boolean = runCatching {
        DocumentFile.fromTreeUri(context, uri)?.let { it.exists() && it.isDirectory } == true
    }.getOrDefault(false)

    /** The size in bytes of the document [uri]; negative when the provider doesn't know it. */
    fun fileSize(context: Context, uri: Uri): Long = runCatching {
        context.contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use { c ->
            if (c.moveToFirst() && !c.isNull(0)) c.getLong(0) else null
        }
    }.getOrNull() ?: -1L

    /** Deletes [doc], logging [what] it was when that fails; true when it is gone. */
    fun deleteDocument(doc: DocumentFile?, what: String): Boolean {
        val deleted = runCatching { doc != null && doc.delete() }.getOrDefault(false)
        if (!deleted) AppLogger.w(TAG, "Could not delete $what")
        return deleted
    }

    /**
     * Copies [source] into the tree [folder] as [displayName]. A file of that name that is complete
     * ([CloudCopyPolicy.verdict] against [sizeBytes]) is kept as it is; a partial one is replaced.
     */
    fun copyFileToFolder(
        context: Context,
        source: Uri,
        folder: Uri,
        displayName: String,
        mimeType: String,
        sizeBytes: Long,
    ): CopyResult {
        val dir = DocumentFile.fromTreeUri(context, folder) ?: return CopyResult.Failed("no folder at $folder")
        dir.findFile(displayName)?.let { existing ->
            if (CloudCopyPolicy.verdict(existing.length(), sizeBytes) == ExistingCopyVerdict.COMPLETE) {
                return CopyResult.AlreadyPresent(existing.uri)
            }
            deleteDocument(existing, "the partial copy '$displayName'")
        }
        val target = runCatching { dir.createFile(mimeType, displayName) }.getOrNull()
            ?: return CopyResult.Failed("could not create '$displayName' in $folder")
        return try {
            val resolver = context.contentResolver
            val input = resolver.openInputStream(source) ?: throw java.io.IOException("cannot read $source")
            input.use { i ->
                (resolver.openOutputStream(target.uri) ?: throw java.io.IOException("cannot write ${target.uri}"))
                    .use { o -> i.copyTo(o) }
            }
            CopyResult.Copied(target.uri)
        } catch (e: Exception) {
            deleteDocument(target, "the unfinished copy '$displayName'")
            CopyResult.Failed("copying '$displayName' failed: ${e.message}")
        }
    }
}
