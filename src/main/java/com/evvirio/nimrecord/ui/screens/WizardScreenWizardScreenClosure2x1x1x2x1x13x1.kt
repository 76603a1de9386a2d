/*
 * Exposes a WizardViewModel as a String callback that passes each template unchanged to
 * setFileNameTemplate.
 */
package com.evvirio.nimrecord.ui.screens

import com.evvirio.nimrecord.ui.viewmodels.WizardViewModel

internal class WizardScreenWizardScreenClosure2x1x1x2x1x13x1(
    private val viewModel: WizardViewModel
) : (String) -> Unit {
    override fun invoke(template: String) = viewModel.setFileNameTemplate(template)
}
