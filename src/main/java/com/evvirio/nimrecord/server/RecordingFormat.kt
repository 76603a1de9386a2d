package com.evvirio.nimrecord.server

import android.media.MediaFormat
import android.media.MediaMuxer

/**
 * How a recording is stored for each codec the settings offer (by its scrcpy key): the encoder,
 * the container it is muxed into (none: the encoder's stream is the file), the file's type and extension.
 */
enum class RecordingFormat(
    val codecKey: String,
    val encoderMime: String?,
    val muxerFormat: Int?,
    val fileMime: String,
    val extension: String,
) {
    AAC("aac", MediaFormat.MIMETYPE_AUDIO_AAC, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4, "audio/mp4", "m4a"),
    OPUS("opus", MediaFormat.MIMETYPE_AUDIO_OPUS, MediaMuxer.OutputFormat.MUXER_OUTPUT_OGG, "audio/ogg", "ogg"),
    FLAC("flac", MediaFormat.MIMETYPE_AUDIO_FLAC, null, "audio/flac", "flac"),
    RAW("raw", null, null, "audio/x-wav", "wav");

    companion object {
        /** The format of [codecKey]; AAC, the default, for a key this build doesn't know. */
        fun of(codecKey: String?): RecordingFormat = entries.firstOrNull { it.codecKey.equals(codecKey, ignoreCase = true) } ?: AAC
    }
}
