/*
 * Turns a WizardViewModel into an Int callback that forwards the rate to setAudioBitRate.
 */
package com.evvirio.nimrecord.ui.screens

import com.evvirio.nimrecord.ui.viewmodels.WizardViewModel

internal class WizardScreenWizardScreenClosure2x1x1x2x1x12x1(
    private val viewModel: WizardViewModel
) : (Int) -> Unit {
    override fun invoke(rate: Int) = viewModel.setAudioBitRate(rate)
}
