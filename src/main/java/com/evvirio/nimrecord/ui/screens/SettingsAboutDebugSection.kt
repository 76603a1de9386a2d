package com.evvirio.nimrecord.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Article
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.evvirio.nimrecord.R
import com.evvirio.nimrecord.data.AppPreferences
import com.evvirio.nimrecord.ui.viewmodels.SettingsActions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/** The libraries the app ships, with their licence. */
private val LICENSES = listOf(
    "AndroidX (Jetpack Compose, Room, WorkManager, AppCompat)" to "Apache License 2.0",
    "Kotlin and kotlinx.coroutines" to "Apache License 2.0",
    "dadb" to "Apache License 2.0",
    "Shizuku API" to "Apache License 2.0",
    "scrcpy server" to "Apache License 2.0",
)

/** Share or save a bug report, and read the app's own log. */
@Composable
fun BugReportSection(
    preferences: AppPreferences,
    updateTrigger: Int,
    actions: SettingsActions,
    onShareLogs: () -> Unit,
    onSaveLogs: () -> Unit,
    expanded: Boolean,
    onToggleExpanded: () -> Unit,
) {
    var showLog by rememberSaveable { mutableStateOf(false) }
    SettingsSection(stringResource(R.string.settings_section_bug_report), expanded, onToggleExpanded) {
        SettingsHint(stringResource(R.string.settings_bugreport_share_hint))
        val loggingEnabled = remember(updateTrigger) { preferences.isLoggingEnabled }
        SettingsToggleRow(
            title = stringResource(R.string.settings_logging_enabled),
            description = stringResource(R.string.settings_logging_description),
            icon = Icons.Filled.BugReport,
            checked = loggingEnabled,
            onCheckedChange = { actions.setLoggingEnabled(it) },
        )
        NavigationRow(Icons.Filled.Share, stringResource(R.string.settings_bugreport_share), onClick = onShareLogs)
        NavigationRow(Icons.Filled.Save, stringResource(R.string.settings_bugreport_save), onClick = onSaveLogs)
        NavigationRow(
            Icons.AutoMirrored.Filled.Article,
            stringResource(R.string.settings_debug_log),
            onClick = { showLog = !showLog },
            showArrow = false,
        )
        if (showLog) DebugLogViewer()
    }
}

/** The tail of the app's log, scrolled to its end. */
@Composable
fun DebugLogViewer() {
    var text by remember { mutableStateOf<String?>(null) }
    val scroll = rememberScrollState()
    LaunchedEffect(Unit) {
        text = withContext(Dispatchers.IO, SettingsAboutDebugSectionDebugLogViewerClosure1x1x1())
    }
    LaunchedEffect(text) {
        if (text == null) return@LaunchedEffect
        val end = snapshotFlow { scroll.maxValue }.first(SettingsAboutDebugSectionDebugLogViewerEndClosure2x1x2())
        scroll.scrollTo(end)
    }
    Text(
        text?.ifBlank { stringResource(R.string.settings_debug_log_empty) } ?: "…",
        modifier = Modifier.fillMaxWidth().heightIn(max = 320.dp).padding(8.dp)
            .verticalScroll(scroll).horizontalScroll(rememberScrollState()),
        style = MaterialTheme.typography.bodySmall,
        fontFamily = FontFamily.Monospace,
    )
}

/** The app's version and its licences. */
@Composable
fun AboutSection(
    appVersion: String,
    onShowLicenses: () -> Unit,
    expanded: Boolean,
    onToggleExpanded: () -> Unit,
) {
    SettingsSection(stringResource(R.string.settings_section_about), expanded, onToggleExpanded) {
        NavigationRow(Icons.Filled.Info, stringResource(R.string.settings_about_version), value = appVersion)
        NavigationRow(Icons.Filled.Description, stringResource(R.string.settings_licenses), onClick = onShowLicenses)
    }
}

/** The open-source licences of the libraries the app ships. */
@Composable
fun LicensesDialog(onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.settings_licenses)) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                LICENSES.forEach { (library, licence) ->
                    Text(library, style = MaterialTheme.typography.bodyMedium)
                    Text(licence, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(bottom = 8.dp))
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.general_close)) } },
    )
}
