package com.evvirio.nimrecord.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.evvirio.nimrecord.integrations.adb.UsbDefaultMode
import com.evvirio.nimrecord.integrations.adb.UsbSetResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Switches the USB default to charging on an IO thread; the shown mode follows only an applied write. */
internal class WizardReliabilityStepReliabilityStepClosure2x1x1x1x1(
    private val context: Context,
    private val usbMode: MutableState<UsbDefaultMode>,
    private val applying: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val result = withContext(Dispatchers.IO, WizardReliabilityStepReliabilityStepClosure2x1x1x1x1x1(context))
        if (result == UsbSetResult.APPLIED) usbMode.value = UsbDefaultMode.CHARGING
        applying.value = false
    }
}
