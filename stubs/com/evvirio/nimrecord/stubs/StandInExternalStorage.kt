/*
 * STAND-IN for the phone's external-storage documents provider (com.android.externalstorage.documents),
 * through which the app reads and writes the folders the user picked. This machine has no such
 * volume: the "primary" volume is a directory under the app's data directory.
 */
package com.evvirio.nimrecord.stubs

import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.provider.DocumentsContract.Root
import android.provider.DocumentsProvider
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileNotFoundException

class StandInExternalStorage : DocumentsProvider() {

    override fun onCreate(): Boolean = true

    private fun fileOf(documentId: String): File = File(rootOf(context!!), documentId.removePrefix("$VOLUME:"))

    private fun idOf(file: File): String = "$VOLUME:" + file.relativeTo(rootOf(context!!)).path

    override fun queryRoots(projection: Array<out String>?): Cursor = MatrixCursor(projection ?: ROOT_COLUMNS).apply {
        newRow().add(Root.COLUMN_ROOT_ID, VOLUME).add(Root.COLUMN_DOCUMENT_ID, "$VOLUME:")
            .add(Root.COLUMN_TITLE, "Internal storage").add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_CREATE or Root.FLAG_SUPPORTS_IS_CHILD)
    }

    override fun queryDocument(documentId: String, projection: Array<out String>?): Cursor =
        MatrixCursor(projection ?: DOCUMENT_COLUMNS).apply { addRow(this, fileOf(documentId)) }

    override fun queryChildDocuments(parentDocumentId: String, projection: Array<out String>?, sortOrder: String?): Cursor =
        MatrixCursor(projection ?: DOCUMENT_COLUMNS).apply {
            fileOf(parentDocumentId).listFiles()?.sortedBy { it.name }?.forEach { addRow(this, it) }
        }

    override fun openDocument(documentId: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor {
        val file = fileOf(documentId)
        if (!file.isFile) throw FileNotFoundException("No document $documentId")
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    override fun createDocument(parentDocumentId: String, mimeType: String, displayName: String): String {
        val parent = fileOf(parentDocumentId)
        val dot = displayName.lastIndexOf('.').takeIf { it > 0 && mimeType != Document.MIME_TYPE_DIR } ?: displayName.length
        var file = File(parent, displayName)
        var n = 1
        while (file.exists()) file = File(parent, displayName.substring(0, dot) + " (${n++})" + displayName.substring(dot))
        val made = if (mimeType == Document.MIME_TYPE_DIR) file.mkdirs() else file.createNewFile()
        if (!made) throw IllegalStateException("Could not create $displayName in $parentDocumentId")
        return idOf(file)
    }

    override fun deleteDocument(documentId: String) {
        if (!fileOf(documentId).deleteRecursively()) throw IllegalStateException("Could not delete $documentId")
    }

    override fun isChildDocument(parentDocumentId: String, documentId: String): Boolean =
        fileOf(documentId).canonicalPath.startsWith(fileOf(parentDocumentId).canonicalPath + File.separator)

    private fun addRow(cursor: MatrixCursor, file: File) {
        if (!file.exists()) throw FileNotFoundException("No document ${idOf(file)}")
        val mime = if (file.isDirectory) Document.MIME_TYPE_DIR
        else MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension) ?: "application/octet-stream"
        val flags = Document.FLAG_SUPPORTS_DELETE or
            (if (file.isDirectory) Document.FLAG_DIR_SUPPORTS_CREATE else Document.FLAG_SUPPORTS_WRITE)
        cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, idOf(file)).add(Document.COLUMN_DISPLAY_NAME, file.name)
            .add(Document.COLUMN_MIME_TYPE, mime).add(Document.COLUMN_SIZE, file.length())
            .add(Document.COLUMN_LAST_MODIFIED, file.lastModified()).add(Document.COLUMN_FLAGS, flags)
    }

    companion object {
        const val AUTHORITY = "com.android.externalstorage.documents"
        private const val VOLUME = "primary"
        private val ROOT_COLUMNS = arrayOf(Root.COLUMN_ROOT_ID, Root.COLUMN_DOCUMENT_ID, Root.COLUMN_TITLE, Root.COLUMN_FLAGS)
        private val DOCUMENT_COLUMNS = arrayOf(
            Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE,
            Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_FLAGS,
        )

        /** The directory that holds the volume's files. */
        fun rootOf(context: Context): File = File(context.dataDir, "standin-storage")

        /** The tree Uri of the folder [path] on the volume, as the folder picker returns it; the folder is made. */
        fun folder(context: Context, path: String): Uri {
            File(rootOf(context), path).mkdirs()
            return DocumentsContract.buildTreeDocumentUri(AUTHORITY, "$VOLUME:$path")
        }
    }
}
