/*
 * Reads a picked document as UTF-8 text on the IO dispatcher. If the text has content, it is
 * stored in pendingImportJson and nothing is parsed or applied here; otherwise an import-failed
 * toast is shown.
 */
package com.evvirio.nimrecord.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.evvirio.nimrecord.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SettingsScreenSettingsScreenImportSettingsLauncherClosure1x1x1(
    private val context: Context,
    private val uri: Uri,
    private val pendingImportJson: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Reads the picked file as UTF-8 text; null when it can't be opened or read.
        val text = withContext(Dispatchers.IO) {
            // A failed open or read becomes null here, so it lands in the same failure branch as
            // an empty file.
            runCatching {
                context.contentResolver.openInputStream(uri)?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
            }.getOrNull()
        }
        // Text with only whitespace, such as a lone newline, also counts as failure.
        if (text.isNullOrBlank()) {
            Toast.makeText(context, R.string.settings_import_failed, Toast.LENGTH_LONG).show()
        } else {
            pendingImportJson.value = text
        }
    }
}
