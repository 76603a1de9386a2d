/*
 * Renders the auto-record step of the setup wizard as a column of cards: a carrier-recording
 * switch, an incoming/outgoing pair shown only while that switch is on, a VoIP switch, and a
 * warning when both recording routes are off. The carrier, incoming and outgoing values come from
 * the caller and changes go back through its callbacks. The VoIP value is held locally.
 */
package com.evvirio.nimrecord.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.evvirio.nimrecord.R
import com.evvirio.nimrecord.data.AppPreferences
import com.evvirio.nimrecord.ui.common.CvCard

/**
 * 自动录音配置步骤。
 *
 * 自动录音总开关在上，两个方向的细分开关仅在总开关开启时才展示。
 * 当总开关和 VoIP 录音均未开启时展示警告。
 *
 * @param carrier 自动录音总开关状态。
 * @param incoming 自动录音是否覆盖呼入电话。
 * @param outgoing 自动录音是否覆盖呼出电话。
 * @param onCarrierChange 自动录音总开关变更回调。
 * @param onIncomingChange 呼入开关变更回调。
 * @param onOutgoingChange 呼出开关变更回调。
 */
@Composable
fun AutoRecordStep(
    carrier: Boolean,
    incoming: Boolean,
    outgoing: Boolean,
    onCarrierChange: (Boolean) -> Unit,
    onIncomingChange: (Boolean) -> Unit,
    onOutgoingChange: (Boolean) -> Unit
) {
    val context = LocalContext.current
    // Because remember has no keys, the preference is read only on first composition. After that,
    // voip changes only through the toggle callback below.
    var voip by remember { mutableStateOf(AppPreferences(context).isVoipRecordingEnabled) }

    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        CvCard {
            SettingsToggleRow(
                title = stringResource(R.string.settings_carrier_recording),
                checked = carrier,
                onCheckedChange = onCarrierChange,
                description = stringResource(R.string.settings_carrier_recording_description)
            )
        }
        // When carrier is off, the incoming and outgoing rows leave the layout, but the caller
        // still holds their values.
        if (carrier) {
            CvCard {
                SettingsToggleRow(
                    title = stringResource(R.string.settings_auto_record_incoming),
                    checked = incoming,
                    onCheckedChange = onIncomingChange,
                    description = stringResource(R.string.wizard_ui_auto_incoming_desc)
                )
                SettingsToggleRow(
                    title = stringResource(R.string.settings_auto_record_outgoing),
                    checked = outgoing,
                    onCheckedChange = onOutgoingChange,
                    description = stringResource(R.string.wizard_ui_auto_outgoing_desc)
                )
            }
        }
        CvCard {
            // Copying the new value into voip makes this composable recompose, so the warning
            // check below sees the change.
            VoipRecordingToggle { voip = it }
        }
        // 两个自动录音方式都未开启时展示警告
        if (!carrier && !voip) {
            // For example, carrier=false and voip=true shows no warning. Only carrier=false with
            // voip=false shows it.
            WarningCard(message = stringResource(R.string.wizard_auto_record_nothing_warning))
        }
    }
}
