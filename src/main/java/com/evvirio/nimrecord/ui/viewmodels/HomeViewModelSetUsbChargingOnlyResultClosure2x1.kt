package com.evvirio.nimrecord.ui.viewmodels

import com.evvirio.nimrecord.integrations.adb.UsbDefaultConfig
import com.evvirio.nimrecord.integrations.adb.UsbDefaultMode
import com.evvirio.nimrecord.integrations.adb.UsbSetResult
import kotlinx.coroutines.CoroutineScope

/**
 * Action: set the USB default mode to charging via the shell and return the detailed result.
 */
internal class HomeViewModelSetUsbChargingOnlyResultClosure2x1(
    private val viewModel: HomeViewModel,
) : suspend (CoroutineScope) -> UsbSetResult {
    /**
     * Returns the shell result as given, with no retry or mapping, so callers see the outcome
     * directly.
     */
    override suspend fun invoke(scope: CoroutineScope): UsbSetResult =
        UsbDefaultConfig.setViaShell(viewModel.appContext, UsbDefaultMode.CHARGING)
}
