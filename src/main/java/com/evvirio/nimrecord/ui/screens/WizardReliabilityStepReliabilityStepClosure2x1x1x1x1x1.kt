/*
 * Wraps a shell call as a suspend function of CoroutineScope, so it can be passed where that
 * lambda type is expected; invoking it sets the default USB mode to CHARGING and returns the
 * UsbSetResult.
 */
package com.evvirio.nimrecord.ui.screens

import android.content.Context

import com.evvirio.nimrecord.integrations.adb.UsbDefaultConfig
import com.evvirio.nimrecord.integrations.adb.UsbDefaultMode
import com.evvirio.nimrecord.integrations.adb.UsbSetResult

import kotlinx.coroutines.CoroutineScope

/**
 * Holds only the context, and each invoke makes a new shell call.
 */
internal class WizardReliabilityStepReliabilityStepClosure2x1x1x1x1x1(
    private val context: Context,
) : suspend (CoroutineScope) -> UsbSetResult {
    // Switches the default USB mode to charging-only through the shell
    override suspend fun invoke(scope: CoroutineScope): UsbSetResult =
        UsbDefaultConfig.setViaShell(context, UsbDefaultMode.CHARGING)
}
