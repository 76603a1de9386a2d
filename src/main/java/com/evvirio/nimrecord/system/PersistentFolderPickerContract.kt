package com.evvirio.nimrecord.system

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import androidx.activity.result.contract.ActivityResultContracts

/**
 * Folder picker that starts at a previously picked folder and requests persistable
 * read and write access.
 *
 * The given tree Uri is turned into the document Uri of its root before it is passed on
 * as the start folder.
 *
 * Every failure falls back to opening the picker without any start folder.
 */
class PersistentFolderPickerContract : ActivityResultContracts.OpenDocumentTree() {

    override fun createIntent(context: Context, input: Uri?): Intent {
        val initialUri = input?.let {
            runCatching {
                // getTreeDocumentId throws for a Uri that is not a tree; the failure becomes null
                // and the picker opens with no start folder.
                DocumentsContract.buildDocumentUriUsingTree(it, DocumentsContract.getTreeDocumentId(it))
            }.getOrNull()
        }
        return super.createIntent(context, initialUri).apply {
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            // Persistable and prefix grants let the caller keep access to the whole picked tree.
            addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
            addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION)
        }
    }
}
