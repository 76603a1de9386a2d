/*
 * Compose rows for a reliability settings screen. Most toggles read an AppPreferences flag once
 * into remembered state and write it back on change, and capabilityAvailable and unavailableReason
 * decide whether a row is enabled and which description it shows. The USB-debugging switch writes
 * Settings.Global directly and asks UsbDebuggingOffGuard first, keeping any non-PROCEED verdict in
 * state until a dialog is answered. The USB-default picker shows a cached mode, replaces it with a
 * live read, and applies a new mode in a coroutine that gets the screen's state holders. Offline
 * recording changes only through OfflineRecordingDialog.
 */
package com.evvirio.nimrecord.ui.screens

import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Usb
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.evvirio.nimrecord.R
import com.evvirio.nimrecord.data.AppPreferences
import com.evvirio.nimrecord.data.ModeCapability
import com.evvirio.nimrecord.integrations.adb.AdbPairingService
import com.evvirio.nimrecord.integrations.adb.AdbShell
import com.evvirio.nimrecord.integrations.adb.UsbDebuggingOff
import com.evvirio.nimrecord.integrations.adb.UsbDebuggingOffGuard
import com.evvirio.nimrecord.integrations.adb.UsbDefaultConfig
import com.evvirio.nimrecord.integrations.adb.UsbDefaultMode
import com.evvirio.nimrecord.integrations.adb.WifiState
import com.evvirio.nimrecord.system.openWirelessDebugging
import com.evvirio.nimrecord.ui.common.M3DropdownField
import com.evvirio.nimrecord.ui.common.OfflineDialogMode
import com.evvirio.nimrecord.ui.common.OfflineRecordingDialog
import com.evvirio.nimrecord.ui.common.OptionItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The switch shows enabled && available, so a missing capability shows it off while the stored
 * preference stays as it was; turning it on again after the capability returns shows the old
 * stored value.
 */
@Composable
fun HandoffPersistToggle() {
    val context = LocalContext.current
    val preferences = remember { AppPreferences(context) }
    // remember has no key, so the preference is read once when the row enters composition; changes
    // made elsewhere while it is shown are not picked up.
    var enabled by remember { mutableStateOf(preferences.isHandoffPersistEnabled) }
    val available = capabilityAvailable(ModeCapability.RESILIENT_RECORDING)
    SettingsToggleRow(
        title = stringResource(R.string.settings_handoff_persist_label),
        checked = enabled && available,
        onCheckedChange = {
            enabled = it
            preferences.isHandoffPersistEnabled = it
        },
        icon = Icons.Filled.Shield,
        description = unavailableReason(ModeCapability.RESILIENT_RECORDING)
            ?: stringResource(R.string.settings_handoff_persist_description),
        isSupported = available,
    )
}

/**
 * Unlike the neighbouring toggles, checked is not masked by availability; the row is only disabled
 * when the privileged mode needs Shizuku, and then it still shows the stored value.
 */
@Composable
fun WirelessDebuggingEnforceToggle() {
    val context = LocalContext.current
    val preferences = remember { AppPreferences(context) }
    var enforced by remember { mutableStateOf(preferences.isWirelessDebuggingEnforced) }
    val privilegedMode = currentPrivilegedMode()
    val isShizukuMode = privilegedMode.needsShizuku

    SettingsToggleRow(
        title = stringResource(R.string.settings_wd_enforce_label),
        checked = enforced,
        onCheckedChange = {
            preferences.isWirelessDebuggingEnforced = it
            enforced = it
        },
        icon = Icons.Filled.Wifi,
        description = stringResource(R.string.settings_wd_enforce_description),
        isSupported = !isShizukuMode,
    )
}

/**
 * Gated on WIRELESS_DEBUGGING_CONTROL, the same capability that decides whether PairAgainRow and
 * the USB default picker are usable.
 */
@Composable
fun WifiNetworkAutoApproveToggle() {
    val context = LocalContext.current
    val preferences = remember { AppPreferences(context) }
    var enabled by remember { mutableStateOf(preferences.isWifiNetworkAutoApproveEnabled) }
    val available = capabilityAvailable(ModeCapability.WIRELESS_DEBUGGING_CONTROL)
    SettingsToggleRow(
        title = stringResource(R.string.settings_wd_auto_approve_label),
        checked = enabled && available,
        onCheckedChange = {
            preferences.isWifiNetworkAutoApproveEnabled = it
            enabled = it
        },
        icon = Icons.Filled.Wifi,
        description = unavailableReason(ModeCapability.WIRELESS_DEBUGGING_CONTROL)
            ?: stringResource(R.string.settings_wd_auto_approve_description),
        isSupported = available,
    )
}

/** Starts the ADB pairing service and opens the wireless-debugging settings screen. */
@Composable
fun PairAgainRow() {
    val context = LocalContext.current
    // Returning before SettingsDivider means an unavailable capability removes both the row and
    // its divider, not just the row.
    if (!capabilityAvailable(ModeCapability.WIRELESS_DEBUGGING_CONTROL)) return

    SettingsDivider()
    // remember(context) keeps the same click lambda across recompositions and rebuilds it only
    // when the context changes.
    NavigationRow(
        icon = Icons.Filled.Wifi,
        title = stringResource(R.string.settings_pair_again_label),
        value = stringResource(R.string.settings_pair_again_value),
        onClick = remember(context) {
            {
                // The pairing service is started before the settings screen opens, so it is
                // already running when the user reaches wireless debugging.
                AdbPairingService.start(context)
                openWirelessDebugging(context)
            }
        },
        hint = stringResource(R.string.settings_pair_again_hint),
    )
}

/**
 * Toggles Settings.Global.ADB_ENABLED. A ContentObserver keeps the switch in sync with external
 * changes; if the write is rejected, settings_usb_debugging_failed is shown.
 */
@Composable
fun UsbDebuggingToggle() {
    val context = LocalContext.current
    // enabledState is kept as the MutableState holder as well as the delegated var, because the
    // observer built below needs the holder itself to push external changes into the switch.
    val enabledState = remember {
        mutableStateOf(AdbShell.usbDebuggingState(context).isOn)
    }
    var enabled by enabledState
    // writeFailed is set by every write attempt: true after a rejected write and false after the
    // next successful one.
    var writeFailed by remember { mutableStateOf(false) }

    // Mirror external changes: user may toggle USB debugging from the OS developer options.
    DisposableEffect(context) {
        // The observer gets a main-looper Handler, so any work it posts runs on the main thread
        // where Compose state is written.
        val handler = Handler(Looper.getMainLooper())
        val observer = SettingsReliabilityRowsUsbDebuggingToggleObserverClosure1x1x1(context, enabledState, handler)
        // A failed registration is swallowed, and the switch then tracks only the initial read and
        // this row's own writes.
        runCatching {
            context.contentResolver.registerContentObserver(
                Settings.Global.getUriFor(Settings.Global.ADB_ENABLED),
                /* notifyForDescendants= */ false,
                observer,
            )
        }
        // Unregisters the observer when disposed.
        SettingsReliabilityRowsUsbDebuggingToggleOnDisposeClosure6x0x1(this, context, observer)
    }

    // Set when UsbDebuggingOffGuard asks for confirmation before the change is written.
    var pendingOff by remember { mutableStateOf<UsbDebuggingOff?>(null) }

    // Writing ADB_ENABLED needs WRITE_SECURE_SETTINGS; if putInt throws, runCatching turns it into
    // wrote = false, enabled keeps its old value, and the switch snaps back while the failure hint
    // shows.
    val writeUsbDebugging: (Boolean) -> Unit = { on ->
        val wrote = runCatching {
            Settings.Global.putInt(context.contentResolver, Settings.Global.ADB_ENABLED, if (on) 1 else 0)
        }.isSuccess
        writeFailed = !wrote
        if (wrote) enabled = on
    }

    val privilegedMode = currentPrivilegedMode()
    SettingsToggleRow(
        title = stringResource(R.string.settings_usb_debugging_label),
        checked = enabled,
        onCheckedChange = {
            // Ask the guard whether this change needs confirmation first.
            val verdict = UsbDebuggingOffGuard.decide(
                it,
                AppPreferences(context).isOfflineRecordingEnabled,
                WifiState.of(context),
            )
            if (verdict == UsbDebuggingOff.PROCEED) writeUsbDebugging(it) else pendingOff = verdict
        },
        icon = Icons.Filled.Usb,
        description = stringResource(R.string.settings_usb_debugging_description),
        isSupported = !privilegedMode.needsShizuku,
    )
    // Only the button with the proceed label writes, and it always writes false whatever was
    // requested. The cancel button and dismissing the dialog just clear pendingOff, so the setting
    // and the switch stay as they were.
    pendingOff?.let { proceed ->
        AlertDialog(
            onDismissRequest = { pendingOff = null },
            title = { Text(stringResource(R.string.usb_debugging_off_confirm_title)) },
            text = {
                Text(
                    stringResource(
                        if (proceed == UsbDebuggingOff.WARN_NO_WAY_IN) R.string.usb_debugging_off_warn_no_way_in
                        else R.string.usb_debugging_off_warn_offline
                    )
                )
            },
            confirmButton = { TextButton(onClick = { pendingOff = null }) { Text(stringResource(R.string.usb_debugging_off_cancel)) } },
            dismissButton = { TextButton(onClick = { pendingOff = null; writeUsbDebugging(false) }) { Text(stringResource(R.string.usb_debugging_off_proceed)) } },
            icon = { Icon(Icons.Filled.Warning, contentDescription = null) },
        )
    }
    // Hint order: the Shizuku hint wins over everything, then a failed write, then the on state,
    // and the recommendation shows only when debugging is off and the last write succeeded.
    if (privilegedMode.needsShizuku) {
        SettingsHint(stringResource(R.string.settings_usb_debugging_shizuku_hint))
    } else when {
        writeFailed -> {
            SettingsHint(stringResource(R.string.settings_usb_debugging_failed))
        }
        enabled -> {
            SettingsHint(stringResource(R.string.settings_usb_debugging_on_hint))
        }
        else -> {
            SettingsHint(stringResource(R.string.settings_usb_debugging_recommended))
        }
    }
}

/**
 * Picks the default USB mode. The cached mode is shown first; when wireless-debugging control
 * is available, the live mode is read on the IO dispatcher.
 */
@Composable
fun UsbDefaultConfigRow() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These three values are kept as holders because the coroutine launched on selection gets them
    // directly and writes the result, the refusal flag and the end of applying after the
    // composable has returned.
    val cachedState = remember { mutableStateOf(UsbDefaultConfig.cached(context)) }
    var cached by cachedState
    val applyingState = remember { mutableStateOf(false) }
    var applying by applyingState
    val lastChangeRefusedState = remember { mutableStateOf(false) }
    // lastChangeRefused is only read here; the launched block is what can set it.
    val lastChangeRefused by lastChangeRefusedState

    val privilegedMode = currentPrivilegedMode()
    val available = capabilityAvailable(ModeCapability.WIRELESS_DEBUGGING_CONTROL)

    // Keyed on available, so the live read runs again whenever the capability changes. A null
    // result keeps the cached mode, and an unavailable capability never replaces the cached value.
    LaunchedEffect(available) {
        if (available) {
            val live = withContext(Dispatchers.IO, SettingsReliabilityRowsUsbDefaultConfigRowClosure1x1x1(context))
            if (live != null) cached = live
        }
    }

    val recommended = stringResource(R.string.general_recommended)
    // The suffix is added only when control is available and the mode is RECOMMENDED, so a base
    // label "X" with recommended text "Y" becomes "X (Y)". With control unavailable, no option is
    // marked.
    val options = UsbDefaultConfig.SELECTABLE.map { mode ->
        val labelResId = usbModeLabelRes(mode)
        val base = stringResource(labelResId)
        val label = if (available && mode == UsbDefaultConfig.RECOMMENDED) "$base ($recommended)" else base
        OptionItem(mode.name, label)
    }
    // A cached mode that is not in SELECTABLE falls back to the first option for display; cached
    // itself is left unchanged.
    val current = options.firstOrNull { it.key == cached.name } ?: options.first()

    DropdownRow {
        // The hint is null when control is unavailable, so WithInfo gets no info text in that
        // case.
        val dropdownHint: String? =
            if (available) stringResource(R.string.settings_usb_default_hint) else null
        WithInfo(
            label = stringResource(R.string.settings_usb_default_label),
            info = dropdownHint,
        ) {
            // A selection is ignored if its key is not a UsbDefaultMode name, if it matches the
            // cached mode, or if an apply is running. applying is set before launch, which
            // disables the field until the launched block clears it.
            M3DropdownField(
                label = stringResource(R.string.settings_usb_default_label),
                selected = current,
                options = options,
                onSelected = { selected ->
                    val newMode = runCatching { UsbDefaultMode.valueOf(selected.key) }.getOrNull() ?: return@M3DropdownField
                    if (newMode == cached || applying) return@M3DropdownField
                    applying = true
                    scope.launch(
                        block = SettingsReliabilityRowsUsbDefaultConfigRowClosure2x1x1x1x1(
                            newMode,
                            context,
                            lastChangeRefusedState,
                            cachedState,
                            applyingState,
                        )
                    )
                },
                enabled = available && !applying,
            )
        }

        when {
            // The branch order makes the progress row hide a refusal message, and the refusal hide
            // the availability hints.
            applying -> {
                Row(
                    modifier = Modifier.padding(start = 16.dp, top = 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        text = stringResource(R.string.settings_usb_default_applying),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            lastChangeRefused -> {
                HintText(stringResource(R.string.settings_usb_default_busy))
            }
            // The Shizuku hint is shown only when control is unavailable and the mode needs
            // Shizuku. Otherwise unavailableReason is tried, then the general hint.
            !available && privilegedMode.needsShizuku -> {
                HintText(stringResource(R.string.settings_usb_default_shizuku_hint))
            }
            else -> {
                val hint = unavailableReason(ModeCapability.WIRELESS_DEBUGGING_CONTROL)
                if (hint != null) HintText(hint)
                else HintExplanation(dropdownHint ?: stringResource(R.string.settings_usb_default_hint))
            }
        }
    }
}

/**
 * UNKNOWN gets the charging label, so an unrecognised mode reads the same as CHARGING.
 */
private fun usbModeLabelRes(mode: UsbDefaultMode): Int = when (mode) {
    UsbDefaultMode.CHARGING -> R.string.usb_mode_charging
    UsbDefaultMode.DEBUGGING_ONLY -> R.string.usb_mode_debugging_only
    UsbDefaultMode.FILE_TRANSFER -> R.string.usb_mode_file_transfer
    UsbDefaultMode.PTP -> R.string.usb_mode_ptp
    UsbDefaultMode.TETHERING -> R.string.usb_mode_tethering
    UsbDefaultMode.MIDI -> R.string.usb_mode_midi
    UsbDefaultMode.UNKNOWN -> R.string.usb_mode_charging
}

/**
 * Flipping the switch does not change enabled; it only opens OfflineRecordingDialog in ENABLE or
 * DISABLE mode, and enabled changes only through the dialog's onResult.
 */
@Composable
fun OfflineRecordingToggle() {
    val context = LocalContext.current
    val preferences = remember { AppPreferences(context) }
    var enabled by remember { mutableStateOf(preferences.isOfflineRecordingEnabled) }
    var dialogMode by remember { mutableStateOf<OfflineDialogMode?>(null) }
    val available = capabilityAvailable(ModeCapability.OFFLINE_RECORDING)

    // isSupported is false while the dialog is open, which blocks a second flip until onClose
    // clears dialogMode.
    SettingsToggleRow(
        title = stringResource(R.string.settings_offline_recording_label),
        checked = enabled && available,
        onCheckedChange = { dialogMode = if (it) OfflineDialogMode.ENABLE else OfflineDialogMode.DISABLE },
        icon = Icons.Filled.WifiOff,
        description = unavailableReason(ModeCapability.OFFLINE_RECORDING)
            ?: stringResource(R.string.settings_offline_recording_desc),
        isSupported = available && dialogMode == null,
        explanation = if (enabled && available) stringResource(R.string.settings_offline_recording_reboot_note) else null,
    )
    // The reboot note shows only while the switch reads on, which needs both the stored flag and
    // the capability.
    if (enabled && available) {
        SettingsExplanation(stringResource(R.string.settings_offline_recording_reboot_note))
    }
    // onResult and onClose are separate, so closing the dialog without a result leaves enabled as
    // it was and only re-enables the switch.
    dialogMode?.let { mode ->
        OfflineRecordingDialog(
            mode = mode,
            onResult = { enabled = it },
            onClose = { dialogMode = null },
        )
    }
}
