package com.evvirio.nimrecord.system.interop

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import com.evvirio.nimrecord.data.AppPreferences
import com.evvirio.nimrecord.utils.AppLogger
import org.json.JSONObject

/** The JSON file of call details written next to a recording when that setting is on. */
object MetadataSidecar {
    private const val TAG = "CV:MetadataSidecar"

    /** The sidecar's file name: the recording's name with `.json` in place of its extension. */
    fun sidecarNameFor(displayName: String): String = displayName.substringBeforeLast('.') + ".json"

    /**
     * Writes (or replaces) the sidecar of [displayName] in [folderUri] when the metadata-file setting is
     * on. Null details are left out. A failure is logged; the recording is unaffected.
     */
    fun writeIfEnabled(
        context: Context,
        folderUri: Uri?,
        displayName: String,
        timestampMillis: Long,
        callType: String? = null,
        duration: Long? = null,
        number: String?,
        name: String?,
        flagTag: String?,
        fileFormatVersion: String,
    ) {
        if (folderUri == null || !AppPreferences(context).isWriteMetadataFileEnabled) return
        try {
            val json = JSONObject()
                .put("file", displayName)
                .put("timestamp", timestampMillis)
                .put("callType", callType)
                .put("duration", duration)
                .put("number", number)
                .put("name", name)
                .put("flag", flagTag)
                .put("version", fileFormatVersion)
            val dir = DocumentFile.fromTreeUri(context, folderUri) ?: return
            val sidecarName = sidecarNameFor(displayName)
            val doc = dir.findFile(sidecarName) ?: dir.createFile("application/json", sidecarName) ?: return
            context.contentResolver.openOutputStream(doc.uri, "wt")?.use { it.write(json.toString(2).toByteArray()) }
        } catch (e: Exception) {
            AppLogger.w(TAG, "Could not write the metadata file of '$displayName': ${e.message}")
        }
    }
}
