package com.evvirio.nimrecord.transcription

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import com.evvirio.nimrecord.stubs.StandInMediaExtractor
import java.io.FileInputStream

/** Reads recordings' audio. */
object AudioDecoder {

    /**
     * The length of the audio at [uri] in ms; 0 when it can't be read. The platform's retriever answers
     * first; when it has no parser for the file (Robolectric has none), the stand-in extractor reads it.
     */
    fun durationMs(context: Context, uri: Uri): Long {
        val platform = runCatching {
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(context, uri)
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
            } finally {
                retriever.release()
            }
        }.getOrNull()
        if (platform != null && platform > 0) return platform
        return runCatching {
            context.contentResolver.openFileDescriptor(uri, "r")?.use { pfd ->
                FileInputStream(pfd.fileDescriptor).channel.let { StandInMediaExtractor.read(it)?.durationUs?.div(1000) }
            }
        }.getOrNull() ?: 0L
    }
}
