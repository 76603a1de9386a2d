/*
 * Writes the view model's exported settings JSON to a document URI on the IO dispatcher. It then
 * shows a long toast on the given context saying whether the write succeeded.
 */
package com.evvirio.nimrecord.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast
import com.evvirio.nimrecord.R
import com.evvirio.nimrecord.ui.viewmodels.SettingsViewModel
import com.evvirio.nimrecord.utils.AppLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SettingsScreenSettingsScreenExportSettingsLauncherClosure1x1x1(
    private val context: Context,
    private val uri: Uri,
    private val viewModel: SettingsViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Writes the settings JSON off the main thread; any failure is logged and reported as false.
        val saved = withContext(Dispatchers.IO) {
            runCatching {
                // The "wt" mode truncates the target, so a shorter export leaves no trailing bytes
                // from older content. A null stream from the resolver yields false rather than
                // throwing.
                context.contentResolver.openOutputStream(uri, "wt")?.use { out ->
                    out.write(viewModel.exportSettingsJson().toByteArray(Charsets.UTF_8))
                } != null
            }.onFailure { error -> AppLogger.w("CV:Settings", "Settings export failed: ${error.message}") }
                .getOrDefault(false)
        }
        // This runs after withContext returns, so it is back on the caller's dispatcher and not on
        // IO.
        Toast.makeText(context, if (saved) R.string.settings_export_done else R.string.settings_export_failed, Toast.LENGTH_LONG).show()
    }
}
