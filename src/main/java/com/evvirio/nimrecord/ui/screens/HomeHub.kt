package com.evvirio.nimrecord.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.evvirio.nimrecord.R
import com.evvirio.nimrecord.data.AppPreferences
import com.evvirio.nimrecord.data.RecordingState
import com.evvirio.nimrecord.data.health.SetupHealth
import com.evvirio.nimrecord.integrations.adb.ShellGrantGate
import com.evvirio.nimrecord.integrations.adb.UsbDefaultConfig
import com.evvirio.nimrecord.integrations.adb.UsbDefaultMode
import com.evvirio.nimrecord.integrations.adb.UsbSetResult
import com.evvirio.nimrecord.ui.common.CvCard
import com.evvirio.nimrecord.ui.common.CvHero
import com.evvirio.nimrecord.ui.common.CvSecondaryButton
import com.evvirio.nimrecord.ui.common.CvStatusPill
import com.evvirio.nimrecord.ui.common.CvTone
import com.evvirio.nimrecord.ui.common.OemGateNotice
import com.evvirio.nimrecord.ui.viewmodels.HomeViewModel
import com.evvirio.nimrecord.ui.viewmodels.HomeViewModel.HomeStatus

/**
 * The hub: the recorder's status with the recording switch, the re-grant notice (and the OEM switch blocking
 * it), the setup health, the USB charging-only fix, a waiting update, and the way to Settings.
 */
@Composable
internal fun HomeHub(
    state: HomeViewModel.HomeUiState,
    grantBlockedBy: ShellGrantGate.OemGate?,
    viewModel: HomeViewModel,
    onOpenSettings: () -> Unit,
) {
    val context = LocalContext.current
    var usbResult by remember { mutableStateOf<UsbSetResult?>(null) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        CvHero(title = stringResource(R.string.app_name), subtitle = stringResource(R.string.home_recordings_count, state.recordings.size))
        CvCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(stringResource(R.string.home_status_title), style = MaterialTheme.typography.titleMedium)
                    CvStatusPill(stringResource(statusText(state.status)), if (state.status.isReady()) CvTone.Success else CvTone.Warning)
                }
                Switch(
                    checked = state.status != HomeStatus.RECORDING_OFF,
                    enabled = state.status != HomeStatus.NO_FOLDER,
                    onCheckedChange = { on -> viewModel.setRecordingState(if (on) RecordingState.ACTIVE else RecordingState.STOPPED) },
                )
            }
            if (state.status == HomeStatus.UPDATE_REGRANT_NEEDED) {
                Text(stringResource(R.string.home_regrant_body))
                if (grantBlockedBy != null) OemGateNotice()
                CvSecondaryButton(stringResource(R.string.home_regrant_retry), onClick = viewModel::refresh)
            }
            state.health?.let { Text(healthText(it), style = MaterialTheme.typography.bodySmall) }
        }
        if (!AppPreferences(context).privilegedMode.needsShizuku && UsbDefaultConfig.cached(context) != UsbDefaultMode.CHARGING) {
            CvCard {
                Text(stringResource(R.string.home_usb_title), style = MaterialTheme.typography.titleMedium)
                Text(stringResource(R.string.home_usb_body))
                usbResult?.let { Text(stringResource(if (it == UsbSetResult.APPLIED) R.string.home_usb_done else R.string.home_usb_failed)) }
                CvSecondaryButton(stringResource(R.string.home_usb_button), onClick = { viewModel.setUsbChargingOnly { usbResult = it } })
            }
        }
        state.availableUpdateTag?.let { tag ->
            CvCard {
                Text(stringResource(R.string.home_update_available, tag))
                if (state.installInProgress) Text(stringResource(R.string.home_update_installing, state.installPercent.coerceAtLeast(0)))
            }
        }
        NavigationRow(icon = Icons.Default.Settings, title = stringResource(R.string.general_settings), subtitle = stringResource(R.string.home_settings_subtitle), onClick = onOpenSettings)
    }
}

private fun statusText(status: HomeStatus): Int = when (status) {
    HomeStatus.NO_FOLDER -> R.string.home_status_no_folder
    HomeStatus.RECORDING_OFF -> R.string.home_status_off
    HomeStatus.UPDATE_REGRANT_NEEDED -> R.string.home_status_regrant
    HomeStatus.RECOVERING -> R.string.home_status_recovering
    HomeStatus.CONNECTING -> R.string.home_status_connecting
    HomeStatus.NOT_CONNECTED -> R.string.home_status_not_connected
    HomeStatus.READY -> R.string.home_status_ready
}

@Composable
private fun healthText(health: SetupHealth): String = when (health) {
    SetupHealth.Unverified -> stringResource(R.string.home_health_unverified)
    is SetupHealth.Verified -> stringResource(R.string.home_health_verified)
    SetupHealth.StaleAfterChange -> stringResource(R.string.home_health_stale)
    is SetupHealth.LastCallFailed -> stringResource(R.string.home_health_failed, health.reason.name)
    is SetupHealth.CallNotRecorded -> stringResource(R.string.home_health_not_recorded, health.label.orEmpty())
    is SetupHealth.CallMissedNotReady -> stringResource(R.string.home_health_not_ready, health.label.orEmpty())
}
