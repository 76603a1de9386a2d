package com.evvirio.nimrecord.ui.viewmodels

import com.evvirio.nimrecord.integrations.adb.AdbShell
import kotlinx.coroutines.CoroutineScope

// Attempts to restore the WRITE_SECURE_SETTINGS grant; true when it succeeded.

internal class HomeViewModelRefreshHealedClosure2x1(
    private val viewModel: HomeViewModel
) : suspend (CoroutineScope) -> Boolean {
    /**
     * Returns the heal result as is; nothing here catches an exception from the call.
     */
    override suspend fun invoke(scope: CoroutineScope): Boolean =
        AdbShell.tryHealWriteSecureSettings(viewModel.appContext)
}
