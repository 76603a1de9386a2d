/*
 * Ends the USB debugging observer's registration when the Compose disposable effect is disposed,
 * so setting changes stop reaching its state.
 */
package com.evvirio.nimrecord.ui.screens

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

class SettingsReliabilityRowsUsbDebuggingToggleOnDisposeClosure6x0x1(
    private val scope: DisposableEffectScope,
    private val context: Context,
    private val observer: SettingsReliabilityRowsUsbDebuggingToggleObserverClosure1x1x1,
) : DisposableEffectResult {
    override fun dispose() {
        // A failure while unregistering is ignored.
        runCatching {
            // Only removes a registration if this is the same observer instance that was
            // registered.
            context.contentResolver.unregisterContentObserver(observer)
        }
    }
}
