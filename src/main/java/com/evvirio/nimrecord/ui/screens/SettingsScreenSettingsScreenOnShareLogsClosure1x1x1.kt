/*
 * Raises a preparing flag while reports are built. It then shares the report files, or shows a
 * toast when no main report exists.
 */
package com.evvirio.nimrecord.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.evvirio.nimrecord.R
import com.evvirio.nimrecord.system.shareLogFiles
import kotlinx.coroutines.CoroutineScope

internal class SettingsScreenSettingsScreenOnShareLogsClosure1x1x1(
    private val context: Context,
    private val preparingReport: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        preparingReport.value = true
        try {
            val (report, systemReport) = buildReports(context)
            if (report != null) {
                // The system report may be null; listOfNotNull then shares only the main report.
                shareLogFiles(context, listOfNotNull(report, systemReport))
            } else {
                Toast.makeText(context, R.string.settings_bugreport_share_empty, Toast.LENGTH_LONG).show()
            }
        } finally {
            // Clears the flag even if building or sharing throws, including on coroutine
            // cancellation.
            preparingReport.value = false
        }
    }
}
