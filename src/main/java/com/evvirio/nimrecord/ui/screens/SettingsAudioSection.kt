package com.evvirio.nimrecord.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.evvirio.nimrecord.R
import com.evvirio.nimrecord.data.AppPreferences
import com.evvirio.nimrecord.integrations.scrcpy.ScrcpyAudioCodec
import com.evvirio.nimrecord.ui.common.M3DropdownField
import com.evvirio.nimrecord.ui.common.OptionItem
import com.evvirio.nimrecord.ui.viewmodels.SettingsActions

/** Bit rates offered for the recordings, in bits per second. */
private val BIT_RATES = listOf(32_000, 64_000, 96_000, 128_000, 192_000)

/** The recordings' codec and bit rate. */
@Composable
fun AudioSection(
    preferences: AppPreferences,
    updateTrigger: Int,
    actions: SettingsActions,
    expanded: Boolean,
    onToggleExpanded: () -> Unit,
) {
    val codec = remember(updateTrigger) { preferences.audioCodec }
    val bitRate = remember(updateTrigger) { preferences.audioBitRate }
    SettingsSection(stringResource(R.string.settings_section_audio), expanded, onToggleExpanded) {
        val codecOptions = ScrcpyAudioCodec.entries.map { OptionItem(it.cliKey, stringResource(it.titleResId)) }
        DropdownRow {
            M3DropdownField(
                label = stringResource(R.string.settings_audio_codec),
                selected = codecOptions.firstOrNull { it.key == codec } ?: codecOptions.first(),
                options = codecOptions,
                onSelected = { actions.setAudioCodec(it.key) },
            )
        }
        val rateOptions = BIT_RATES.map { OptionItem(it.toString(), stringResource(R.string.audio_bitrate_kbps, it / 1000)) }
        DropdownRow {
            M3DropdownField(
                label = stringResource(R.string.settings_audio_bitrate),
                selected = rateOptions.firstOrNull { it.key == bitRate.toString() } ?: rateOptions.first(),
                options = rateOptions,
                onSelected = { actions.setAudioBitRate(it.key.toInt()) },
            )
        }
    }
}
