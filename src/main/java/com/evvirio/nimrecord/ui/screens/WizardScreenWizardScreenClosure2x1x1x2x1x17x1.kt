/*
 * Adapts a WizardViewModel into a two-argument callback taking a DownloadableModel and a Uri, and
 * forwards both in that same order to importModel.
 */
package com.evvirio.nimrecord.ui.screens

import android.net.Uri
import com.evvirio.nimrecord.transcription.model.DownloadableModel
import com.evvirio.nimrecord.ui.viewmodels.WizardViewModel

internal class WizardScreenWizardScreenClosure2x1x1x2x1x17x1(
    private val viewModel: WizardViewModel
) : (DownloadableModel, Uri) -> Unit {
    override fun invoke(model: DownloadableModel, uri: Uri) = viewModel.importModel(model, uri)
}
