package com.evvirio.nimrecord.transcription

/** The longest recording on-device transcription takes. */
object TranscriptionLengthLimit {
    /** Two hours: the most decoded audio a pass may hold ([PcmShortSink]'s cap at 48 kHz stereo). */
    const val MAX_MS = 2 * 60 * 60 * 1000L

    fun isTooLong(durationMs: Long): Boolean = durationMs > MAX_MS
}
