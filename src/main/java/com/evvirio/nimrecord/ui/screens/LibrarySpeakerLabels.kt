package com.evvirio.nimrecord.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.evvirio.nimrecord.R
import com.evvirio.nimrecord.data.ChannelMap

/** How the two sides of a call are named in transcripts, on screen and in exports. */
data class LibrarySpeakerLabels(val you: String, val other: String) {

    /** The name of [speaker] (a channel key, "A" or "B") under [map]; the key itself while the sides are unknown. */
    fun labelOf(speaker: String?, map: ChannelMap): String? = when {
        speaker == null || map == ChannelMap.UNKNOWN -> speaker
        speaker == map.nearChannelKey() -> you
        else -> other
    }
}

@Composable
fun rememberLibrarySpeakerLabels(): LibrarySpeakerLabels =
    LibrarySpeakerLabels(stringResource(R.string.library_speaker_you), stringResource(R.string.library_speaker_other))
