/*
 * STAND-IN for the phone's storage DocumentsProvider (ExternalStorageProvider, authority
 * com.android.externalstorage.documents), which Robolectric doesn't have: the Storage Access Framework
 * side of the folders the user gives the app. Document ids are "primary:<path>" under the emulated
 * external storage (Environment.getExternalStorageDirectory()), as on a phone; it lists, reads, writes,
 * creates, renames and deletes real files there. Registered under any authority (a second one can
 * play a Drive provider); its ProviderInfo must carry MANAGE_DOCUMENTS as a DocumentsProvider's does.
 */
package com.evvirio.nimrecord.stubs

import android.database.Cursor
import android.database.MatrixCursor
import android.os.CancellationSignal
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract.Document
import android.provider.DocumentsContract.Root
import android.provider.DocumentsProvider
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileNotFoundException

class StandInDocumentsProvider : DocumentsProvider() {

    private val base: File get() = Environment.getExternalStorageDirectory()

    override fun onCreate() = true

    override fun queryRoots(projection: Array<out String>?): Cursor =
        MatrixCursor(projection ?: arrayOf(Root.COLUMN_ROOT_ID, Root.COLUMN_DOCUMENT_ID, Root.COLUMN_TITLE)).apply {
            newRow().add(Root.COLUMN_ROOT_ID, "primary").add(Root.COLUMN_DOCUMENT_ID, "primary:")
                .add(Root.COLUMN_TITLE, "Internal storage").add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_CREATE)
        }

    override fun queryDocument(documentId: String, projection: Array<out String>?): Cursor =
        MatrixCursor(projection ?: DEFAULT_PROJECTION).apply { addRow(this, documentId, fileOf(documentId)) }

    override fun queryChildDocuments(parentDocumentId: String, projection: Array<out String>?, sortOrder: String?): Cursor {
        val dir = fileOf(parentDocumentId)
        return MatrixCursor(projection ?: DEFAULT_PROJECTION).apply {
            dir.listFiles()?.sortedBy { it.name }?.forEach { addRow(this, idOf(it), it) }
        }
    }

    override fun openDocument(documentId: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor {
        val file = fileOf(documentId)
        val flags = ParcelFileDescriptor.parseMode(mode)
        if (flags and ParcelFileDescriptor.MODE_CREATE == 0 && !file.isFile) throw FileNotFoundException(documentId)
        return ParcelFileDescriptor.open(file, flags)
    }

    override fun createDocument(parentDocumentId: String, mimeType: String, displayName: String): String {
        val dir = fileOf(parentDocumentId)
        var file = File(dir, displayName)
        var n = 1
        while (file.exists()) file = File(dir, displayName.replaceFirst(Regex("(\\.[^.]*)?$"), " (${n++})$1"))
        if (mimeType == Document.MIME_TYPE_DIR) file.mkdirs() else file.createNewFile()
        return idOf(file)
    }

    override fun renameDocument(documentId: String, displayName: String): String {
        val file = fileOf(documentId)
        val target = File(file.parentFile, displayName)
        if (target.exists() || !file.renameTo(target)) throw IllegalStateException("Cannot rename $documentId to $displayName")
        return idOf(target)
    }

    override fun deleteDocument(documentId: String) {
        val file = fileOf(documentId)
        if (!file.deleteRecursively()) throw IllegalStateException("Cannot delete $documentId")
    }

    override fun isChildDocument(parentDocumentId: String, documentId: String): Boolean =
        fileOf(documentId).canonicalPath.startsWith(fileOf(parentDocumentId).canonicalPath + File.separator)

    private fun fileOf(documentId: String): File {
        val path = documentId.substringAfter(':', "")
        return if (path.isEmpty()) base else File(base, path)
    }

    private fun idOf(file: File): String = "primary:" + file.relativeTo(base).path

    private fun addRow(cursor: MatrixCursor, id: String, file: File) {
        if (!file.exists()) throw FileNotFoundException(id)
        val mime = if (file.isDirectory) Document.MIME_TYPE_DIR else mimeOf(file.name)
        val flags = if (file.isDirectory) Document.FLAG_DIR_SUPPORTS_CREATE or Document.FLAG_SUPPORTS_DELETE
        else Document.FLAG_SUPPORTS_WRITE or Document.FLAG_SUPPORTS_DELETE or Document.FLAG_SUPPORTS_RENAME
        cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, id).add(Document.COLUMN_DISPLAY_NAME, file.name)
            .add(Document.COLUMN_SIZE, if (file.isFile) file.length() else null).add(Document.COLUMN_MIME_TYPE, mime)
            .add(Document.COLUMN_LAST_MODIFIED, file.lastModified()).add(Document.COLUMN_FLAGS, flags)
    }

    private fun mimeOf(name: String): String {
        val ext = name.substringAfterLast('.', "").lowercase()
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: EXTENSION_TYPES[ext] ?: "application/octet-stream"
    }

    companion object {
        /** The phone's storage provider authority. */
        const val AUTHORITY = "com.android.externalstorage.documents"

        private val DEFAULT_PROJECTION = arrayOf(
            Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME, Document.COLUMN_SIZE,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_FLAGS,
        )

        /** The types the phone's MIME table gives the files this app keeps (Robolectric's table is empty). */
        private val EXTENSION_TYPES = mapOf(
            "m4a" to "audio/mp4", "mp4" to "audio/mp4", "aac" to "audio/aac", "wav" to "audio/x-wav",
            "mp3" to "audio/mpeg", "ogg" to "audio/ogg", "opus" to "audio/ogg", "flac" to "audio/flac",
            "amr" to "audio/amr", "3gp" to "audio/3gpp", "json" to "application/json", "txt" to "text/plain",
        )
    }
}
