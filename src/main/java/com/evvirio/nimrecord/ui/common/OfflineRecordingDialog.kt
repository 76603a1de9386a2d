/*
 * Shows a confirm-then-run dialog for switching offline recording on or off, driven by a
 * remembered phase that moves from WARNING or WORKING to SUCCESS or FAILED. On enable, the confirm
 * button's coroutine runs OfflineRecording.enable on the IO dispatcher, stores the returned
 * LoopbackArm in failure, then sets phase from it. Phase and failure are the state shared between
 * that coroutine and the dialog's title, text and button slots, each of which picks its content by
 * phase. Every path calls onResult before onClose is reached.
 */
package com.evvirio.nimrecord.ui.common

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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
import com.evvirio.nimrecord.integrations.adb.LoopbackArm
import com.evvirio.nimrecord.integrations.adb.OfflineRecording
import com.evvirio.nimrecord.server.ShizukuBackend
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Dialog that enables or disables offline recording.
 *
 *  - [OfflineDialogMode.ENABLE]: shows a warning; on confirm it enables recording (offline) and reports
 *    the result via [onResult] (true = enabled on success, false = still off / failed).
 *  - [OfflineDialogMode.DISABLE]: disables recording immediately, reports false and closes.
 */
@Composable
fun OfflineRecordingDialog(
    mode: OfflineDialogMode,
    onResult: (enabled: Boolean) -> Unit,
    onClose: () -> Unit,
) {
    // Captured once and passed into the IO work and the error log, so no code off the main thread
    // reads the composition local.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // DISABLE starts in WORKING, so the spinner with the disabling text shows at once and no
    // buttons or dismissal are offered while the disable call runs.
    var phase by remember {
        mutableStateOf(if (mode == OfflineDialogMode.ENABLE) OfflinePhase.WARNING else OfflinePhase.WORKING)
    }
    // Only a placeholder until enable returns, because it is read only in the FAILED phase, which
    // is reached after failure has been assigned.
    var failure by remember { mutableStateOf(LoopbackArm.NO_ADB_SERVICE) }
    // Shizuku note shows only if Shizuku is running. Read once.
    val shizukuRunning = remember { runCatching { ShizukuBackend.isRunning() }.getOrDefault(false) }

    // DISABLE: no warning; disable off the main thread, report "off", then close.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once when the dialog enters composition and is never
        // restarted by phase changes.
        if (mode == OfflineDialogMode.DISABLE) {
            // Runs disableOfflineRecording on the IO dispatcher, so it does not block the main
            // thread.
            withContext(Dispatchers.IO) { disableOfflineRecording(context) }
            onResult(false)
            onClose()
        }
    }

    // On success, close automatically after a short pause.
    LaunchedEffect(phase) {
        // Restarts on every phase change, so the timer starts only after the enable coroutine has
        // set SUCCESS.
        if (phase == OfflinePhase.SUCCESS) {
            delay(SUCCESS_AUTO_CLOSE_MS)
            onClose()
        }
    }

    // Not dismissible while working; no buttons are shown then either.
    val dismissable = phase != OfflinePhase.WORKING
    // All four slots are recomposed from phase, so one assignment to phase swaps title, body and
    // buttons together.
    AlertDialog(
        onDismissRequest = { if (dismissable) onClose() },
        title = if (phase == OfflinePhase.WARNING) {
            { Text(stringResource(R.string.offline_recording_warning_title)) }
        } else null,
        text = {
            when (phase) {
                OfflinePhase.WARNING -> {
                    // With Shizuku running, its extra note is appended after a blank line. A
                    // failed check counts as not running because runCatching falls back to false.
                    Text(
                        stringResource(R.string.offline_recording_warning_message) +
                            if (shizukuRunning) "\n\n" + stringResource(R.string.offline_recording_warning_shizuku) else "",
                    )
                }
                OfflinePhase.WORKING -> {
                    // Chooses the label from mode, because both the ENABLE confirm path and the
                    // DISABLE startup path pass through WORKING.
                    WorkingRow(
                        if (mode == OfflineDialogMode.ENABLE) R.string.home_whatsnew_offline_enabling
                        else R.string.offline_recording_disabling,
                    )
                }
                OfflinePhase.SUCCESS -> {
                    Text(stringResource(R.string.offline_recording_on))
                }
                OfflinePhase.FAILED -> {
                    // The message comes from the stored arm result, for example NO_WIFI shows
                    // offline_failed_no_wifi.
                    Text(stringResource(failure.messageRes()))
                }
            }
        },
        confirmButton = {
            when (phase) {
                OfflinePhase.WARNING -> {
                    // Sets WORKING before launching, so on the next composition the buttons
                    // disappear and outside taps are ignored while enable runs.
                    TextButton(onClick = {
                        phase = OfflinePhase.WORKING
                        scope.launch {
                            try {
                                failure = withContext(Dispatchers.IO) { OfflineRecording.enable(context) }
                                // Only ARMED counts as success, so every other arm result, such as
                                // PORT_DID_NOT_COME_UP, leads to FAILED with its own message.
                                phase = if (failure == LoopbackArm.ARMED) OfflinePhase.SUCCESS else OfflinePhase.FAILED
                                onResult(failure == LoopbackArm.ARMED)
                            } catch (t: Throwable) {
                                // An abort lands as a dismissable failure instead of leaving the dialog working.
                                ArmErrorLog.append(context, "offline-enable", t)
                                // Any thrown error is shown with the no-service message, since no
                                // arm result exists.
                                failure = LoopbackArm.NO_ADB_SERVICE
                                phase = OfflinePhase.FAILED
                                onResult(false)
                            }
                        }
                    }) { Text(stringResource(R.string.offline_recording_warning_enable)) }
                }
                // After either outcome, the only remaining action is closing, which a tap outside
                // the dialog also does.
                OfflinePhase.FAILED, OfflinePhase.SUCCESS -> {
                    TextButton(onClick = onClose) { Text(stringResource(R.string.offline_recording_close)) }
                }
                // Emits nothing, so the dialog has no confirm button while work is in progress.
                OfflinePhase.WORKING -> Unit
            }
        },
        dismissButton = {
            if (phase == OfflinePhase.WARNING) {
                // Cancel closes without calling onResult, leaving the caller's state as it was.
                TextButton(onClick = onClose) { Text(stringResource(R.string.btn_cancel)) }
            }
        },
    )
}

/**
 * Renders the progress indicator with the label given by textRes, used for both the enabling and
 * disabling messages.
 */
@Composable
private fun WorkingRow(textRes: Int) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
        Spacer(Modifier.width(12.dp))
        Text(stringResource(textRes))
    }
}

/** Maps the arm result to its user-facing message. */
@StringRes
private fun LoopbackArm.messageRes(): Int = when (this) {
    LoopbackArm.ARMED -> R.string.offline_recording_on
    LoopbackArm.NEEDS_WIRELESS_DEBUGGING -> R.string.offline_failed_needs_wd
    LoopbackArm.NO_WIFI -> R.string.offline_failed_no_wifi
    LoopbackArm.NO_ADB_SERVICE -> R.string.offline_failed_no_service
    LoopbackArm.NEEDS_USB_DEBUGGING -> R.string.offline_failed_needs_usb
    LoopbackArm.WIRELESS_DEBUGGING_REFUSED -> R.string.offline_failed_wd_refused
    LoopbackArm.PORT_DID_NOT_COME_UP -> R.string.offline_failed_port
}

/** How long the success message stays before the dialog closes itself. */
private const val SUCCESS_AUTO_CLOSE_MS = 3_000L
