/*
 * A suspend closure that tells SystemLogCollector to start or stop collecting, depending on the
 * enabled flag, using the view model's appContext.
 */
package com.evvirio.nimrecord.ui.viewmodels

import com.evvirio.nimrecord.system.diagnostics.SystemLogCollector
import com.evvirio.nimrecord.utils.AppLogger

import kotlinx.coroutines.CoroutineScope

/**
 * Switches the system log collector on or off. A failure is only logged via [AppLogger].
 */
internal class SettingsViewModelSetLoggingEnabledClosure(
    private val enabled: Boolean,
    private val viewModel: SettingsViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // runCatching catches any Throwable from either call, so a collector failure never
        // propagates out of invoke; only its message is logged as a warning.
        runCatching {
            if (enabled) SystemLogCollector.onLoggingEnabled(viewModel.appContext)
            else SystemLogCollector.onLoggingDisabled(viewModel.appContext)
        }.onFailure { e ->
            AppLogger.w("CV:Settings", "Logcat ring adjustment failed: ${e.message}")
        }
    }
}
