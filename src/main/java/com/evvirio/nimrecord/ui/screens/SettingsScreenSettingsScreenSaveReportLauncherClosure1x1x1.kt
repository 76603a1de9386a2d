/*
 * Saves a bug report to a document the user chose, as a suspend function run with a coroutine
 * scope. It raises the preparing flag, builds the reports, and stops with a toast when there is no
 * main report. Otherwise it joins the main text and the optional system text on the IO dispatcher,
 * writes them as UTF-8, and shows a toast for success or failure. The flag is cleared in a finally
 * block on every exit.
 */
package com.evvirio.nimrecord.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.evvirio.nimrecord.R
import com.evvirio.nimrecord.system.diagnostics.ReportBundle
import com.evvirio.nimrecord.utils.AppLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Builds the reports and writes them, combined into plain text, to the document at [uri].
 * [preparingReport] is set while the work runs.
 */
internal class SettingsScreenSettingsScreenSaveReportLauncherClosure1x1x1(
    private val context: Context,
    private val preparingReport: MutableState<Boolean>,
    private val uri: Uri
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        setPreparingReport(preparingReport, true)
        try {
            val (report, systemReport) = buildReports(context)
            // A null main report ends the run early, but a null system report alone does not.
            if (report == null) {
                Toast.makeText(context, R.string.settings_bugreport_share_empty,
                    Toast.LENGTH_LONG).show()
                return
            }
            val saved = withContext(Dispatchers.IO) {
                try {
                    val plain = ReportBundle.combine(report.readText(), systemReport?.readText())
                    // No stream from the resolver counts as a failed save.
                    context.contentResolver.openOutputStream(uri, "wt")?.use {
                        // The "wt" mode truncates the file, so an existing document is replaced
                        // rather than added to.
                        it.write(plain.toByteArray(Charsets.UTF_8))
                        true
                    } ?: false
                } catch (t: Throwable) {
                    // Any error while reading or writing is logged and turned into false, so the
                    // failure toast shows instead of the error spreading.
                    AppLogger.w("CV:Settings", "Saving the report failed: ${t.message}")
                    false
                }
            }
            Toast.makeText(
                context,
                if (saved) R.string.settings_bugreport_saved
                else R.string.settings_bugreport_save_failed,
                Toast.LENGTH_LONG
            ).show()
        } finally {
            setPreparingReport(preparingReport, false)
        }
    }
}

private fun setPreparingReport(
    preparingReport: MutableState<Boolean>,
    value: Boolean
) {
    preparingReport.value = value
}
