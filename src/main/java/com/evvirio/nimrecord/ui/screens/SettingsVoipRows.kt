/*
 * Builds the settings rows for VoIP recording: a master switch and, below it, the auto-start, app
 * picker and ignored-contacts rows, which stay hidden while recording is off. Each composable
 * creates its own AppPreferences, reads its starting value from it once, and writes every change
 * straight back to it. Turning the master switch on goes through a confirmation dialog. The
 * preference is then saved at once, and a background step checks whether recording can be armed.
 * The outcome comes back through arming and unavailable flags, which choose the status line shown
 * under the switch.
 */
package com.evvirio.nimrecord.ui.screens

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.evvirio.nimrecord.R
import com.evvirio.nimrecord.data.AppPreferences
import com.evvirio.nimrecord.data.ModeCapability
import com.evvirio.nimrecord.services.recording.DaemonKeepAliveService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * VoIP recording rows: the master toggle (with its confirmation warning)
 * and the nested auto-start / app picker / ignored-contacts controls
 * that appear beneath it once enabled.
 */

/**
 * The VoIP recording toggle and, once enabled, its nested rows in an
 * animated group.
 */
@Composable
fun VoipRecordingToggle(onEnabledChange: (Boolean) -> Unit = {}) {
    val context = LocalContext.current
    val appPreferences = remember { AppPreferences(context) }
    // Local copy of the preference, so the nested group opens or closes as soon as the switch
    // reports a change, without reading preferences again.
    var isEnabled by remember { mutableStateOf(appPreferences.isVoipRecordingEnabled) }

    VoipRecordingSwitch(
        enabled = isEnabled,
        onEnabledChange = { newValue ->
            isEnabled = newValue
            onEnabledChange(newValue)
        },
    )

    // The nested rows exist only while isEnabled is true, and they fade and expand in or out as it
    // flips.
    AnimatedVisibility(
        visible = isEnabled,
        enter = fadeIn() + expandVertically(),
        exit = fadeOut() + shrinkVertically(),
    ) {
        NestedGroup {
            VoipAutoStartRow()
            SettingsDivider()
            VoipAppPicker(appPreferences)
            VoipIgnoreContactsRow()
        }
    }
}

/**
 * On/off switch for VoIP recording. Turning it on first asks for confirmation
 * in a dialog; applying the preference then arms recording in the background
 * and shows a hint while arming or when it turned out to be unavailable.
 */
@Composable
fun VoipRecordingSwitch(enabled: Boolean, onEnabledChange: (Boolean) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val appPreferences = remember { AppPreferences(context) }
    var showWarning by remember { mutableStateOf(false) }
    var isArming by remember { mutableStateOf(false) }
    // Set when turning on finished without success.
    var unavailableMessage by remember { mutableStateOf(false) }
    // When the device lacks the capability, the row is disabled and shows the reason. Otherwise it
    // shows the normal description.
    val supportedByDevice = capabilityAvailable(ModeCapability.VOIP_RECORDING)
    val unsupportedDescription = unavailableReason(ModeCapability.VOIP_RECORDING)
        ?: stringResource(R.string.settings_voip_recording_description)

    // checked also depends on device support, so a stored true on an unsupported device still
    // shows as off.
    SettingsToggleRow(
        title = stringResource(R.string.settings_voip_recording_label),
        checked = enabled && supportedByDevice,
        onCheckedChange = { turnOn ->
            if (turnOn) {
                // The preference and the caller's state stay unchanged while the dialog is open.
                // Cancelling or dismissing it leaves the switch off.
                showWarning = true // applied only after the user confirms
            } else {
                applyPreference(
                    enabled = false,
                    scope = scope,
                    context = context,
                    appPreferences = appPreferences,
                    onEnabledChange = onEnabledChange,
                    setArming = { isArming = it },
                    setUnavailable = { unavailableMessage = it },
                )
            }
        },
        icon = Icons.Filled.Groups,
        description = unsupportedDescription,
        enabled = supportedByDevice,
        explanation = if (enabled && !isArming && !unavailableMessage) {
            // The names hint is hidden while arming or after a failed arm, so it never appears
            // beside those messages.
            stringResource(R.string.voip_recording_names_hint)
        } else {
            null
        },
    )
    // Inline status under the toggle: arming, unavailable, or the names hint.
    if (isArming) {
        // Status priority: arming first, then unavailable, then the names hint when enabled. For
        // example, a failed arm leaves enabled true but shows only the unavailable hint.
        SettingsHint(stringResource(R.string.voip_recording_arming))
    } else if (unavailableMessage) {
        SettingsHint(stringResource(R.string.voip_recording_unavailable))
    } else if (enabled) {
        SettingsExplanation(stringResource(R.string.voip_recording_names_hint))
    }

    if (showWarning) {
        AlertDialog(
            onDismissRequest = { showWarning = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showWarning = false
                        applyPreference(
                            enabled = true,
                            scope = scope,
                            context = context,
                            appPreferences = appPreferences,
                            onEnabledChange = onEnabledChange,
                            setArming = { isArming = it },
                            setUnavailable = { unavailableMessage = it },
                        )
                    },
                ) { Text(stringResource(R.string.dialog_confirm)) }
            },
            dismissButton = {
                TextButton(onClick = { showWarning = false }) {
                    Text(stringResource(R.string.dialog_cancel))
                }
            },
            title = { Text(stringResource(R.string.voip_recording_warning_title)) },
            text = { Text(stringResource(R.string.voip_recording_warning_message)) },
        )
    }
}

/**
 * Shared by both switch directions: saves the choice and notifies the caller right away, then does
 * the slower arming work in a coroutine on the given scope. That scope comes from
 * rememberCoroutineScope, so the work is cancelled if the switch leaves the composition.
 */
private fun applyPreference(
    enabled: Boolean,
    scope: CoroutineScope,
    context: Context,
    appPreferences: AppPreferences,
    onEnabledChange: (Boolean) -> Unit,
    setArming: (Boolean) -> Unit,
    setUnavailable: (Boolean) -> Unit,
) {
    // Saved before arming and never rolled back. After a failed arm the preference stays true and
    // only the unavailable flag reports the failure.
    appPreferences.isVoipRecordingEnabled = enabled
    onEnabledChange(enabled)
    // Clears any earlier failure message, so retrying after a failure begins with a blank status.
    setUnavailable(false)
    // Arming runs on the IO dispatcher; starting the keep-alive service is best-effort.
    scope.launch {
        // Arming only shows when turning on. When turning off this stays false, so no arming hint
        // flashes.
        setArming(enabled)
        // The block runs on the IO dispatcher, and its Boolean result decides whether arming
        // counts as successful.
        val ok = withContext(Dispatchers.IO, SettingsVoipRowsVoipRecordingSwitchApplyPreferenceOkClosure1x1(context))
        // Any exception from starting the keep-alive service is swallowed, so arming is always
        // cleared afterwards. The service is started in both directions.
        runCatching { DaemonKeepAliveService.start(context) }
        setArming(false)
        // Only a failed enable is reported. A disable never sets the unavailable flag, whatever ok
        // returns.
        if (enabled && !ok) {
            setUnavailable(true)
        }
    }
}

/** Nested toggle for VoIP auto-start. */
@Composable
fun VoipAutoStartRow(label: String = stringResource(R.string.settings_voip_auto_start_label)) {
    val context = LocalContext.current
    val appPreferences = remember { AppPreferences(context) }
    // Seeded from preferences once. Each change updates this state and the stored value together.
    var autoStart by remember { mutableStateOf(appPreferences.isVoipAutoStartEnabled) }

    SettingsToggleRow(
        title = label,
        checked = autoStart,
        onCheckedChange = { newValue ->
            autoStart = newValue
            appPreferences.isVoipAutoStartEnabled = newValue
        },
        description = stringResource(R.string.settings_voip_auto_start_description),
    )
}

/** Nested toggle: whether the ignored-contacts setting also applies to VoIP calls. */
@Composable
fun VoipIgnoreContactsRow() {
    val context = LocalContext.current
    val appPreferences = remember { AppPreferences(context) }
    // Starts from the stored value, which this row alone writes here.
    var applyIgnored by remember {
        mutableStateOf(appPreferences.isVoipApplyIgnoredContactsEnabled)
    }

    SettingsToggleRow(
        title = stringResource(R.string.settings_voip_ignore_contacts_label),
        checked = applyIgnored,
        onCheckedChange = { newValue ->
            applyIgnored = newValue
            appPreferences.isVoipApplyIgnoredContactsEnabled = newValue
        },
        description = stringResource(R.string.settings_voip_ignore_contacts_desc),
        explanation = stringResource(R.string.settings_voip_ignore_contacts_hint),
    )
    // Shows the ignored-contacts hint as a separate line under the row, using the same text that
    // is passed as the row's explanation.
    SettingsExplanation(
        text = stringResource(R.string.settings_voip_ignore_contacts_hint),
    )
}
