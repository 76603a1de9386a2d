package com.evvirio.nimrecord.system.interop

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import com.evvirio.nimrecord.data.AppPreferences
import com.evvirio.nimrecord.transcription.TranscriptSegment
import com.evvirio.nimrecord.utils.AppLogger

/** The plain-text transcript written next to a recording, for other apps to read. */
object TranscriptSidecar {

    /** The sidecar's file name: the recording's name with `.txt` in place of its extension. */
    fun sidecarNameFor(displayName: String): String = displayName.substringBeforeLast('.') + ".txt"

    /** Writes (or replaces) [displayName]'s sidecar in [folderUri] as `[m:ss] text` lines when that setting is on. */
    fun writeIfEnabled(context: Context, folderUri: Uri?, displayName: String, segments: List<TranscriptSegment>) {
        if (folderUri == null || !AppPreferences(context).isWriteTranscriptSidecarEnabled) return
        try {
            val text = segments.joinToString("\n", postfix = "\n") { s ->
                "[%d:%02d] %s".format(s.startMs / 60_000, s.startMs / 1000 % 60, s.text)
            }
            val dir = DocumentFile.fromTreeUri(context, folderUri) ?: return
            val name = sidecarNameFor(displayName)
            val doc = dir.findFile(name) ?: dir.createFile("text/plain", name) ?: return
            context.contentResolver.openOutputStream(doc.uri, "wt")?.use { it.write(text.toByteArray()) }
        } catch (e: Exception) {
            AppLogger.w("CV:TranscriptSidecar", "Could not write the transcript file of '$displayName': ${e.message}")
        }
    }
}
