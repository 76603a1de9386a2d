package com.evvirio.nimrecord.utils

import com.evvirio.nimrecord.data.StorageTarget
import com.evvirio.nimrecord.integrations.scrcpy.ScrcpyAudioCodec

/**
 * Lists what an Honor setup still lacks: the `Sounds/CallRecord` tree folder,
 * the AAC codec and a storage target other than Drive.
 */
internal object HonorDialerSetup {
    const val TREE_DOCUMENT_ID = "primary:Sounds/CallRecord"

    fun isDialerFolder(treeDocumentId: String?): Boolean {
        // A trailing slash and letter case are ignored; null counts as not the dialer folder.
        val id = treeDocumentId?.trimEnd('/') ?: return false
        return id.equals(TREE_DOCUMENT_ID, ignoreCase = true)
    }

    enum class Missing { FOLDER, CODEC, STORAGE_TARGET }

    /**
     * Empty result means nothing is missing; order is always folder, codec, storage target.
     */
    fun missing(
        treeDocumentId: String?,
        codecKey: String,
        target: StorageTarget,
    ): List<Missing> = buildList {
        if (!isDialerFolder(treeDocumentId)) add(Missing.FOLDER)
        if (!codecKey.equals(ScrcpyAudioCodec.AAC.cliKey, ignoreCase = true)) add(Missing.CODEC)
        if (target == StorageTarget.DRIVE) add(Missing.STORAGE_TARGET)
    }
}
