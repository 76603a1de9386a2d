/*
 * Wraps a WizardViewModel as a SyncScheduleMode callback, and every invocation passes the chosen
 * mode directly to setSyncScheduleMode.
 */
package com.evvirio.nimrecord.ui.screens

import com.evvirio.nimrecord.data.SyncScheduleMode
import com.evvirio.nimrecord.ui.viewmodels.WizardViewModel

internal class WizardScreenWizardScreenClosure2x1x1x2x1x4x1(
    private val viewModel: WizardViewModel
) : (SyncScheduleMode) -> Unit {
    override fun invoke(mode: SyncScheduleMode) = viewModel.setSyncScheduleMode(mode)
}
