/*
 * Wraps a WizardViewModel as a StorageTarget callback, and every invocation passes the chosen
 * target directly to setStorageTarget.
 */
package com.evvirio.nimrecord.ui.screens

import com.evvirio.nimrecord.data.StorageTarget
import com.evvirio.nimrecord.ui.viewmodels.WizardViewModel

internal class WizardScreenWizardScreenClosure2x1x1x2x1x1x1(
    private val viewModel: WizardViewModel
) : (StorageTarget) -> Unit {
    override fun invoke(target: StorageTarget) = viewModel.setStorageTarget(target)
}
