package com.evvirio.nimrecord.transcription

import android.content.Context
import com.evvirio.nimrecord.utils.AppLogger
import java.io.File

/** The voice-activity model whisper uses to skip silence, shipped as an asset and copied out once. */
object VadModel {
    private const val ASSET = "ggml-silero-v5.1.2.bin"

    /** The path of the extracted VAD model; null when the asset can't be copied (whisper then runs without VAD). */
    fun ensureExtracted(context: Context): String? = runCatching {
        val file = File(context.noBackupFilesDir, ASSET)
        if (file.length() == 0L) {
            val tmp = File(file.path + ".tmp")
            context.assets.open(ASSET).use { input -> tmp.outputStream().use { input.copyTo(it) } }
            if (!tmp.renameTo(file)) error("could not move $tmp into place")
        }
        file.absolutePath
    }.onFailure { AppLogger.w("CV:Transcribe", "VAD model unavailable: ${it.message}") }.getOrNull()
}
