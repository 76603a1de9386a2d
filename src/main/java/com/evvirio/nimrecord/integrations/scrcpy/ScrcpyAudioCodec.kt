package com.evvirio.nimrecord.integrations.scrcpy

import androidx.annotation.StringRes
import com.evvirio.nimrecord.R

/** The audio codecs the scrcpy server encodes with; [cliKey] is its `audio_codec=` value. */
enum class ScrcpyAudioCodec(val cliKey: String, @StringRes val titleResId: Int) {
    AAC("aac", R.string.audio_codec_aac),
    OPUS("opus", R.string.audio_codec_opus),
    FLAC("flac", R.string.audio_codec_flac),
}
