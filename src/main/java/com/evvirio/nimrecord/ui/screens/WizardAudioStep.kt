package com.evvirio.nimrecord.ui.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.evvirio.nimrecord.R
import com.evvirio.nimrecord.integrations.scrcpy.ScrcpyAudioCodec
import com.evvirio.nimrecord.ui.common.CvCard
import com.evvirio.nimrecord.ui.common.M3DropdownField
import com.evvirio.nimrecord.ui.common.OptionItem

/** Bit rates offered for a recording, in bits per second. */
internal val WIZARD_BIT_RATES = listOf(64_000, 96_000, 128_000, 192_000, 256_000)

/** The wizard's audio step: the recording codec and its bit rate. */
@Composable
fun AudioStep(
    audioCodec: String,
    audioBitRate: Int,
    onAudioCodecChanged: (String) -> Unit,
    onAudioBitRateChanged: (Int) -> Unit,
) {
    val codecOptions = ScrcpyAudioCodec.entries.map { OptionItem(it.cliKey, stringResource(it.titleResId)) }
    val rateOptions = WIZARD_BIT_RATES.map { OptionItem(it.toString(), stringResource(R.string.audio_bitrate_kbps, it / 1000)) }
    CvCard(contentPadding = PaddingValues(vertical = 8.dp)) {
        DropdownRow {
            M3DropdownField(
                label = stringResource(R.string.settings_audio_codec),
                selected = codecOptions.firstOrNull { it.key == audioCodec } ?: codecOptions.first(),
                options = codecOptions,
                onSelected = { onAudioCodecChanged(it.key) },
            )
        }
        DropdownRow {
            M3DropdownField(
                label = stringResource(R.string.wizard_audio_bitrate_label),
                selected = rateOptions.firstOrNull { it.key == audioBitRate.toString() } ?: rateOptions.first(),
                options = rateOptions,
                onSelected = { onAudioBitRateChanged(it.key.toInt()) },
            )
        }
    }
}
