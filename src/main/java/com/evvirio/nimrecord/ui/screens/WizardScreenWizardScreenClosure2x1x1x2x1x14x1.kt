/*
 * Adapts a WizardViewModel into a one-argument DownloadableModel callback, and each call hands the
 * model straight to downloadModel with no other work.
 */
package com.evvirio.nimrecord.ui.screens

import com.evvirio.nimrecord.transcription.model.DownloadableModel
import com.evvirio.nimrecord.ui.viewmodels.WizardViewModel

internal class WizardScreenWizardScreenClosure2x1x1x2x1x14x1(
    private val viewModel: WizardViewModel
) : (DownloadableModel) -> Unit {
    override fun invoke(model: DownloadableModel) = viewModel.downloadModel(model)
}
