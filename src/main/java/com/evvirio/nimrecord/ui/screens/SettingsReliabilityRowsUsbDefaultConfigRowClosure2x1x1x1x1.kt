package com.evvirio.nimrecord.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.evvirio.nimrecord.integrations.adb.UsbDefaultConfig
import com.evvirio.nimrecord.integrations.adb.UsbDefaultMode
import com.evvirio.nimrecord.integrations.adb.UsbSetResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Writes the default on an IO thread, then reports the outcome: `BUSY_RECORDING` is flagged
 * separately, and the observed default is updated only for a [UsbSetResult.APPLIED] write.
 */
internal class SettingsReliabilityRowsUsbDefaultConfigRowClosure2x1x1x1x1(
    private val target: UsbDefaultMode,
    private val context: Context,
    private val refusedWhileRecording: MutableState<Boolean>,
    private val mode: MutableState<UsbDefaultMode>,
    private val applying: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The shell write blocks, so it runs on IO. The state updates below run back on the
        // caller's context.
        val result = withContext(Dispatchers.IO) {
            UsbDefaultConfig.setViaShell(context, target)
        }
        // Assigned for every result, so any non-busy outcome clears an earlier busy flag.
        refusedWhileRecording.value = result == UsbSetResult.BUSY_RECORDING
        // Any other result keeps the previous mode, leaving the last applied default selected.
        if (result == UsbSetResult.APPLIED) {
            mode.value = target
        }
        // Re-enable the choices once the write has returned.
        applying.value = false
    }
}
