package com.evvirio.nimrecord.system.storage

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile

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

    /** The folder's name as its provider tells it; null when none is set or it can't be read. */
    fun getFolderDisplayNameOrNull(context: Context, uri: Uri?): String? {
        uri ?: return null
        return runCatching { DocumentFile.fromTreeUri(context, uri)?.name }.getOrNull()
            ?: uri.lastPathSegment?.substringAfterLast(':')?.takeIf { it.isNotBlank() }
    }
}
