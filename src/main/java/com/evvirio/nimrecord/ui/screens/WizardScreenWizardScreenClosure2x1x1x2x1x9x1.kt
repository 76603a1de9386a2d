/*
 * Wraps a WizardViewModel as a Boolean callback that passes each value straight to
 * setAutoRecordIncoming.
 */
package com.evvirio.nimrecord.ui.screens

import com.evvirio.nimrecord.ui.viewmodels.WizardViewModel

internal class WizardScreenWizardScreenClosure2x1x1x2x1x9x1(
    private val viewModel: WizardViewModel
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) = viewModel.setAutoRecordIncoming(enabled)
}
