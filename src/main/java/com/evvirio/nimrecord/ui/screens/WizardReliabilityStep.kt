/*
 * Renders the wizard's reliability step as two cards: one that offers to switch the device's
 * default USB mode to charging, and one that shows WizardDontKillCard. The shown mode starts from
 * UsbDefaultConfig.cached and is replaced by a shell read on the IO dispatcher whenever that read
 * returns non-null. A tap sets usbApplying and launches a closure object that receives the context
 * and both state holders, so it can update them from outside the composition.
 */
package com.evvirio.nimrecord.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Usb
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.evvirio.nimrecord.R
import com.evvirio.nimrecord.integrations.adb.UsbDefaultConfig
import com.evvirio.nimrecord.integrations.adb.UsbDefaultMode
import com.evvirio.nimrecord.ui.common.CvCard

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope

@Composable
fun ReliabilityStep() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The MutableState object is kept alongside the delegated var so the holder itself can be
    // handed to the launched closure.
    val usbModeState = remember { mutableStateOf(UsbDefaultConfig.cached(context)) }
    var usbMode by usbModeState
    val usbApplyingState = remember { mutableStateOf(false) }
    var usbApplying by usbApplyingState
    // Keyed on Unit, this runs once each time the step enters composition; a null shell read
    // leaves the cached value in place.
    LaunchedEffect(Unit) {
        val live = withContext(Dispatchers.IO) { UsbDefaultConfig.readViaShell(context) }
        if (live != null) usbMode = live
    }
    val alreadyCharging = usbMode == UsbDefaultMode.CHARGING

    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        CvCard {
            // The row is disabled once the mode is CHARGING or while an apply is running, so after
            // one tap usbApplying turns true and a second launch cannot start.
            val canTap = !alreadyCharging && !usbApplying
            NavigationRow(
                icon = Icons.Filled.Usb,
                title = stringResource(R.string.wizard_reliability_usb_title),
                subtitle = when {
                    // CHARGING is checked first, so the done text wins over the applying text.
                    alreadyCharging -> stringResource(R.string.wizard_reliability_usb_done)
                    usbApplying -> stringResource(R.string.settings_usb_default_applying)
                    else -> stringResource(R.string.wizard_reliability_usb_button)
                },
                onClick = if (canTap) remember(scope, context) {
                    {
                        usbApplying = true
                        scope.launch(
                            block = WizardReliabilityStepReliabilityStepClosure2x1x1x1x1(
                                context,
                                usbModeState,
                                usbApplyingState,
                            )
                        )
                    }
                } else null,
                enabled = canTap,
                hint = stringResource(R.string.wizard_reliability_usb_desc),
            )
        }
        CvCard { WizardDontKillCard() }
    }
}
