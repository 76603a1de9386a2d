/*
 * Wraps the shell read of the USB default mode as a suspend function object over a captured
 * Context.
 */
package com.evvirio.nimrecord.ui.screens

import android.content.Context
import com.evvirio.nimrecord.integrations.adb.UsbDefaultConfig
import com.evvirio.nimrecord.integrations.adb.UsbDefaultMode
import kotlinx.coroutines.CoroutineScope

/** Reads the configured USB default mode through the shell. */
internal class SettingsReliabilityRowsUsbDefaultConfigRowClosure1x1x1(
    private val context: Context,
) : suspend (CoroutineScope) -> UsbDefaultMode? {
    /**
     * The scope argument is ignored, and a null result is passed straight back to the caller.
     */
    override suspend fun invoke(scope: CoroutineScope): UsbDefaultMode? =
        UsbDefaultConfig.readViaShell(context)
}
