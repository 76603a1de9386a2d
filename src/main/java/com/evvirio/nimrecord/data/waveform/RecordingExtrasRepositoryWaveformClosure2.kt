package com.evvirio.nimrecord.data.waveform

import android.content.Context
import android.net.Uri

import com.evvirio.nimrecord.data.transcripts.db.RecordingWaveformEntry
import com.evvirio.nimrecord.utils.AppLogger

import kotlinx.coroutines.CoroutineScope

/**
 * The peaks a recording's waveform shows.
 *
 * A cached shape that reads is returned as it is. Otherwise the shape is
 * drawn from the file and cached against the recording's name. A file
 * that cannot be drawn is logged and nothing is cached, so the next
 * call tries again.
 */
internal class RecordingExtrasRepositoryWaveformClosure2(
    private val context: Context,
    private val displayName: String,
    private val uri: Uri,
) : suspend (CoroutineScope) -> FloatArray {
    override suspend fun invoke(scope: CoroutineScope): FloatArray {
        val dao = RecordingExtrasRepository.dao(context)

        dao.waveform(displayName)?.let { encoded ->
            val peaks = Waveform.decode(encoded)

            // An empty decode, from a blank or unreadable entry, falls through so the shape is
            // redrawn and the entry overwritten.
            if (peaks.isNotEmpty()) return peaks
        }

        val drawn = runCatching { RecordingExtrasRepository.drawShape(context, uri) }

        drawn.exceptionOrNull()?.let { error ->
            AppLogger.w(
                tag = "CV:RecordingExtras",
                message = "Could not draw '$displayName': ${error::class.simpleName}: ${error.message}",
            )

            // Empty tells the caller there is no shape this time; the next call draws again.
            return floatArrayOf()
        }

        // Cannot throw here, since a failure has already returned above.
        val peaks = drawn.getOrThrow()

        // A failed cache write is only logged; the drawn peaks are still returned.
        runCatching {
            val entry =
                RecordingWaveformEntry(
                    displayName = displayName,
                    peaks = Waveform.encode(peaks),
                    updatedAt = System.currentTimeMillis(),
                )

            dao.upsertWaveform(entry)
        }.onFailure { error ->
            AppLogger.w(
                tag = "CV:RecordingExtras",
                message = "Could not cache the shape of '$displayName': ${error.message}",
            )
        }

        return peaks
    }
}
