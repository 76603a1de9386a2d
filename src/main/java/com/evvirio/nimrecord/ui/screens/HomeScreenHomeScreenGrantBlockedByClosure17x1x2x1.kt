package com.evvirio.nimrecord.ui.screens

import android.content.Context
import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.State
import com.evvirio.nimrecord.integrations.adb.AdbShell
import com.evvirio.nimrecord.integrations.adb.ShellGrantGate
import com.evvirio.nimrecord.ui.viewmodels.HomeViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Produces the OEM gate blocking the re-grant. Null when the status isn't the re-grant one
 * (the shell lookup is then skipped) or when no gate should be advised.
 */
internal class HomeScreenHomeScreenGrantBlockedByClosure17x1x2x1(
    private val uiState: State<HomeViewModel.HomeUiState>,
    private val context: Context,
) : suspend (ProduceStateScope<ShellGrantGate.OemGate?>) -> Unit {
    override suspend fun invoke(scope: ProduceStateScope<ShellGrantGate.OemGate?>) {
        // Status is read once per run. For any other status, no shell query is made at all.
        scope.value = if (uiState.value.status == HomeViewModel.HomeStatus.UPDATE_REGRANT_NEEDED) {
            // Shell queries run off the main thread
            withContext(Dispatchers.IO) {
                // Both grant states are read before deciding, and oemGate is looked up only when
                // shouldAdvise is true.
                val shouldAdvise = ShellGrantGate.shouldAdvise(
                    AdbShell.shellGrantState(context),
                    AdbShell.hasWriteSecureSettings(context),
                )
                if (shouldAdvise) AdbShell.oemGate(context) else null
            }
        } else {
            null
        }
    }
}
