package com.evvirio.nimrecord.ui.screens

import android.content.Context
import android.database.ContentObserver
import android.os.Handler
import androidx.compose.runtime.MutableState
import com.evvirio.nimrecord.integrations.adb.AdbShell
import com.evvirio.nimrecord.integrations.adb.UsbDebuggingState

/**
 * Re-reads the USB debugging state whenever the observed setting changes and mirrors it
 * into [enabled]. An `UNKNOWN` read leaves the current value untouched.
 */
class SettingsReliabilityRowsUsbDebuggingToggleObserverClosure1x1x1 internal constructor(
    private val context: Context,
    private val enabled: MutableState<Boolean>,
    handler: Handler,
) : ContentObserver(handler) {

    /**
     * selfChange is not consulted. Every notification triggers a fresh read, so the toggle follows
     * the setting itself.
     */
    override fun onChange(selfChange: Boolean) {
        when (AdbShell.usbDebuggingState(context)) {
            UsbDebuggingState.ON -> enabled.value = true
            UsbDebuggingState.OFF -> enabled.value = false
            // An unreadable state keeps the last known value, so a failed read never flips the
            // toggle.
            UsbDebuggingState.UNKNOWN -> Unit
        }
    }
}
