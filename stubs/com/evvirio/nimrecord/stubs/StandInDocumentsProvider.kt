/*
 * STAND-IN for the phone's storage documents provider (ExternalStorageProvider, authority
 * com.android.externalstorage.documents), which Robolectric doesn't have: the Storage Access Framework
 * side of the folders the user gives the app. It answers the DocumentsContract protocol as the phone's
 * provider does (document and child queries of tree and document Uris, open, and the create, rename and
 * delete calls) over real files: document ids are "primary:<path>" under the emulated external storage
 * (Environment.getExternalStorageDirectory()). It is a plain ContentProvider rather than a
 * DocumentsProvider because Robolectric's resolver sends queries in the pre-O form a DocumentsProvider
 * refuses. Registered under any authority (a second one can play a Drive provider).
 */
package com.evvirio.nimrecord.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import java.io.File
import java.io.FileNotFoundException

class StandInDocumentsProvider : ContentProvider() {

    private val base: File get() = Environment.getExternalStorageDirectory()

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val cursor = MatrixCursor(projection ?: DEFAULT_PROJECTION)
        val id = documentIdOf(uri)
        if (uri.lastPathSegment == "children") {
            fileOf(id).listFiles()?.sortedBy { it.name }?.forEach { addRow(cursor, idOf(it), it) }
        } else {
            addRow(cursor, id, fileOf(id))
        }
        return cursor
    }

    override fun getType(uri: Uri): String? = fileOf(documentIdOf(uri)).takeIf { it.exists() }?.let { mimeOf(it) }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = fileOf(documentIdOf(uri))
        val flags = ParcelFileDescriptor.parseMode(mode)
        if (flags and ParcelFileDescriptor.MODE_CREATE == 0 && !file.isFile) throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(file, flags)
    }

    /** DocumentsContract's createDocument, renameDocument and deleteDocument. */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        @Suppress("DEPRECATION")
        val target = extras?.getParcelable<Uri>("uri") ?: return null
        val file = fileOf(documentIdOf(target))
        val out = Bundle()
        when (method) {
            "android:createDocument" -> {
                val name = extras.getString(Document.COLUMN_DISPLAY_NAME).orEmpty()
                var created = File(file, name)
                var n = 1
                while (created.exists()) created = File(file, name.replaceFirst(Regex("(\\.[^.]*)?$"), " (${n++})$1"))
                if (extras.getString(Document.COLUMN_MIME_TYPE) == Document.MIME_TYPE_DIR) created.mkdirs() else created.createNewFile()
                out.putParcelable("uri", sibling(target, idOf(created)))
            }
            "android:renameDocument" -> {
                val renamed = File(file.parentFile, extras.getString(Document.COLUMN_DISPLAY_NAME).orEmpty())
                if (renamed.exists() || !file.renameTo(renamed)) throw IllegalStateException("Cannot rename $target")
                out.putParcelable("uri", sibling(target, idOf(renamed)))
            }
            "android:deleteDocument" -> if (!file.exists() || !file.deleteRecursively()) throw IllegalStateException("Cannot delete $target")
            else -> throw UnsupportedOperationException(method)
        }
        return out
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException()

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = throw UnsupportedOperationException()

    /** The document a tree, document or children Uri names. */
    private fun documentIdOf(uri: Uri): String {
        val segments = uri.pathSegments
        return if (segments.size >= 4 && segments[2] == "document") segments[3] else segments[1]
    }

    /** A Uri of [id] in the same form (under the same tree) as [like]. */
    private fun sibling(like: Uri, id: String): Uri =
        if (like.pathSegments.firstOrNull() == "tree") DocumentsContract.buildDocumentUriUsingTree(like, id)
        else DocumentsContract.buildDocumentUri(like.authority, id)

    private fun fileOf(documentId: String): File =
        documentId.substringAfter(':', "").let { if (it.isEmpty()) base else File(base, it) }

    private fun idOf(file: File): String = "primary:" + file.relativeTo(base).path

    private fun addRow(cursor: MatrixCursor, id: String, file: File) {
        if (!file.exists()) throw FileNotFoundException(id)
        val flags = if (file.isDirectory) Document.FLAG_DIR_SUPPORTS_CREATE or Document.FLAG_SUPPORTS_DELETE
        else Document.FLAG_SUPPORTS_WRITE or Document.FLAG_SUPPORTS_DELETE or Document.FLAG_SUPPORTS_RENAME
        cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, id).add(Document.COLUMN_DISPLAY_NAME, file.name)
            .add(Document.COLUMN_SIZE, if (file.isFile) file.length() else null).add(Document.COLUMN_MIME_TYPE, mimeOf(file))
            .add(Document.COLUMN_LAST_MODIFIED, file.lastModified()).add(Document.COLUMN_FLAGS, flags)
    }

    private fun mimeOf(file: File): String =
        if (file.isDirectory) Document.MIME_TYPE_DIR
        else EXTENSION_TYPES[file.name.substringAfterLast('.', "").lowercase()] ?: "application/octet-stream"

    companion object {
        /** The phone's storage provider authority. */
        const val AUTHORITY = "com.android.externalstorage.documents"

        private val DEFAULT_PROJECTION = arrayOf(
            Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME, Document.COLUMN_SIZE,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_FLAGS,
        )

        /** The types the phone's MIME table gives the files this app keeps. */
        private val EXTENSION_TYPES = mapOf(
            "m4a" to "audio/mp4", "mp4" to "audio/mp4", "aac" to "audio/aac", "wav" to "audio/x-wav",
            "mp3" to "audio/mpeg", "ogg" to "audio/ogg", "opus" to "audio/ogg", "flac" to "audio/flac",
            "amr" to "audio/amr", "3gp" to "audio/3gpp", "json" to "application/json", "txt" to "text/plain",
        )
    }
}
