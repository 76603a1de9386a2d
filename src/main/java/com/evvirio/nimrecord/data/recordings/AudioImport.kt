package com.evvirio.nimrecord.data.recordings

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.evvirio.nimrecord.transcription.AudioDecoder
import com.evvirio.nimrecord.utils.AppLogger

/**
 * The rules of importing an audio file shared from another app; [importAudioFile] carries them out.
 */
object AudioImport {
    private const val TAG = "CV:AudioImport"

    /** The extension and type an audio file is stored with, by MIME type and by extension. */
    private val BY_MIME = mapOf(
        "audio/mp4" to "m4a", "audio/x-m4a" to "m4a", "audio/m4a" to "m4a", "audio/aac" to "m4a",
        "audio/mp4a-latm" to "m4a", "audio/mpeg" to "mp3", "audio/mp3" to "mp3", "audio/wav" to "wav",
        "audio/x-wav" to "wav", "audio/wave" to "wav", "audio/ogg" to "ogg", "audio/opus" to "opus",
        "audio/flac" to "flac", "audio/x-flac" to "flac", "audio/amr" to "amr", "audio/3gpp" to "3gp",
        "audio/webm" to "webm",
    )
    private val MIME_OF = mapOf(
        "m4a" to "audio/mp4", "wav" to "audio/x-wav", "mp3" to "audio/mpeg", "ogg" to "audio/ogg",
        "opus" to "audio/ogg", "flac" to "audio/flac", "amr" to "audio/amr", "3gp" to "audio/3gpp",
        "webm" to "audio/webm",
    )

    /** What the sharing app says about the file. [sizeBytes] is negative when unknown. */
    data class Meta(val displayName: String, val mimeType: String?, val sizeBytes: Long)

    /** How an accepted file is stored. */
    data class StoredAs(val extension: String, val mimeType: String)

    enum class Reason {
        /** No recording folder to import into. */
        NO_FOLDER,

        /** The file is not audio of a known type. */
        NOT_AUDIO,

        /** The file is empty. */
        EMPTY,

        COPY_FAILED,
        UNDECODABLE,
    }

    sealed interface Plan {
        data class Refuse(val reason: Reason) : Plan
        data class Accept(val storedAs: StoredAs) : Plan
    }

    sealed interface Outcome {
        data class Imported(val displayName: String, val durationMs: Long) : Outcome
        data class Refused(val reason: Reason, val detail: String) : Outcome
    }

    fun readMetadata(context: Context, uri: Uri): Meta {
        var name: String? = null
        var size = -1L
        runCatching {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
                ?.use { c ->
                    if (c.moveToFirst()) {
                        name = c.getString(0)
                        if (!c.isNull(1)) size = c.getLong(1)
                    }
                }
        }
        val mime = runCatching { context.contentResolver.getType(uri) }.getOrNull()
        return Meta(name?.takeIf { it.isNotBlank() } ?: uri.lastPathSegment ?: "audio", mime, size)
    }

    /** The name and size to show while the user decides. */
    fun describe(context: Context, uri: Uri): Meta = readMetadata(context, uri)

    fun planFor(displayName: String, mimeType: String?, sizeBytes: Long, hasFolder: Boolean): Plan {
        if (!hasFolder) return Plan.Refuse(Reason.NO_FOLDER)
        if (sizeBytes == 0L) return Plan.Refuse(Reason.EMPTY)
        val extension = mimeType?.lowercase()?.let { BY_MIME[it] }
            ?: displayName.substringAfterLast('.', "").lowercase().takeIf { it in MIME_OF }
            ?: return Plan.Refuse(Reason.NOT_AUDIO)
        return Plan.Accept(StoredAs(extension, MIME_OF.getValue(extension)))
    }

    fun refuse(reason: Reason, detail: String): Outcome {
        AppLogger.w(TAG, "Import refused ($reason): $detail")
        return Outcome.Refused(reason, detail)
    }

    /** Whether the audio of [uri] can be read on this device. */
    fun decodes(context: Context, uri: Uri): Boolean = AudioDecoder.durationMs(context, uri) > 0
}
