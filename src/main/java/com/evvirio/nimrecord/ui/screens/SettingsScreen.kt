/*
 * Renders the app's settings screen and connects it to system pickers, a contact picker and report
 * building. SettingsScreen creates activity-result launchers for the recording folder, the drive
 * folder, settings export and import, and saving a report, and wraps them as plain callbacks. It
 * then hands those callbacks to either the classic list or the scoped layout, depending on a
 * preference that is re-read whenever the view model's updateTrigger changes. Two pieces of screen
 * state are shared across the launchers and dialogs: a preparingReport flag that blocks a second
 * report while one is in progress, and a staged import text that waits for the user's
 * confirmation. buildReports produces the app report and then a time-boxed system report.
 */
package com.evvirio.nimrecord.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import com.evvirio.nimrecord.R
import com.evvirio.nimrecord.data.AppPreferences
import com.evvirio.nimrecord.system.PersistentFolderPickerContract
import com.evvirio.nimrecord.system.takePersistableFolderPermission
import com.evvirio.nimrecord.system.diagnostics.ReportBundle
import com.evvirio.nimrecord.system.diagnostics.SystemLogCollector
import com.evvirio.nimrecord.system.storage.HideRecordings
import com.evvirio.nimrecord.system.storage.SafHelper
import com.evvirio.nimrecord.ui.common.CvScaffold
import com.evvirio.nimrecord.ui.common.OemGateNotice
import com.evvirio.nimrecord.ui.viewmodels.ContactPickerState
import com.evvirio.nimrecord.ui.viewmodels.ContactPickerType
import com.evvirio.nimrecord.ui.viewmodels.ContactPickerViewModel
import com.evvirio.nimrecord.ui.viewmodels.SettingsActions
import com.evvirio.nimrecord.ui.viewmodels.SettingsViewModel
import com.evvirio.nimrecord.utils.AppLogger
import java.io.File
import java.time.LocalDate
import java.time.LocalDateTime
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Section ids compared against openSection in SettingsContent. RETENTION, VISUAL, EXPERIMENTAL and
 * UPDATES are only checked so that the storage or general section also counts as open under those
 * ids.
 */
private const val SECTION_ABOUT = "about"
private const val SECTION_AUDIO = "audio"
private const val SECTION_BUG_REPORT = "bug_report"
private const val SECTION_EXPERIMENTAL = "reliability"
private const val SECTION_GENERAL = "general"
private const val SECTION_RECORDING = "recording"
private const val SECTION_RETENTION = "retention"
private const val SECTION_STORAGE = "storage"
private const val SECTION_TRANSCRIPTION = "transcription"
private const val SECTION_UPDATES = "updates"
private const val SECTION_VISUAL = "visual"

const val SUB_EXPERIMENTAL = "sub_experimental"
const val SUB_FILE_NAME = "sub_file_name"
const val SUB_INCOMING = "sub_incoming"
const val SUB_OUTGOING = "sub_outgoing"
const val SUB_PHONE_CALLS = "sub_phone_calls"
const val SUB_PRIVACY = "sub_privacy"
private const val SUB_PRIVILEGES = "privileges"
const val SUB_RETENTION = "sub_retention"
const val SUB_UPDATES = "sub_updates"
const val SUB_UPLOAD = "sub_upload"
const val SUB_VISUAL = "sub_visual"
const val SUB_WHERE = "sub_where"

/** Time budget for collecting the system-log part of the report. */
private const val SYSTEM_REPORT_BUDGET_MS = 45_000L

/**
 * Holds the screen's launchers and dialogs and delegates the layout itself. The settingsScope and
 * onScopeChange parameters reach only the scoped layout; the classic layout ignores them.
 */
@Composable
fun SettingsScreen(
    viewModel: SettingsViewModel,
    onBack: () -> Unit = {},
    modifier: Modifier = Modifier,
    settingsScope: SettingsScope = SettingsScope.ALL,
    onScopeChange: (SettingsScope) -> Unit = {},
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Plain remember, not rememberSaveable, so the flag survives recomposition but not a
    // configuration change. It gates share, save and the save-launcher result, and the blocking
    // dialog below shows while it is true.
    val preparingReport = remember { mutableStateOf(false) }
    // CreateDocument hands back a null uri when the user cancels, and nothing runs then. The flag
    // is checked again here because a share may have started while the file chooser was open.
    val saveReportLauncher =
        rememberLauncherForActivityResult(
            ActivityResultContracts.CreateDocument("text/plain"),
        ) { uri ->
            if (uri != null && !preparingReport.value) {
                // The launched block is given the context, the preparingReport state and the
                // chosen uri.
                scope.launch(
                    block = SettingsScreenSettingsScreenSaveReportLauncherClosure1x1x1(context, preparingReport, uri),
                )
            }
        }
    // Used as a key for the cached preference reads below and passed down so that sections
    // recompose after the view model signals a change.
    val updateTrigger by viewModel.updateTrigger.collectAsState()
    // viewModel() returns the instance scoped to the nearest ViewModelStoreOwner, so picker state
    // persists across recompositions of this screen.
    val contactPickerViewModel: ContactPickerViewModel = viewModel()
    val contactPickerState by contactPickerViewModel.contactPickerState.collectAsState()

    // The current folder uri is passed as the picker's starting location. refresh runs on every
    // result, including a cancel or a rejected cloud folder.
    val folderPickerLauncher =
        rememberLauncherForActivityResult(PersistentFolderPickerContract()) { uri: Uri? ->
            if (uri != null) {
                // Cloud-backed folders are not accepted as the recording folder.
                if (SafHelper.isCloudFolder(uri)) {
                    // On rejection the stored folder is left unchanged.
                    Toast.makeText(
                        context,
                        context.getString(R.string.folder_cloud_rejected),
                        Toast.LENGTH_LONG,
                    ).show()
                } else {
                    // The persistable permission is taken before the uri is stored, so that the
                    // saved folder can still be opened after the app restarts.
                    takePersistableFolderPermission(context, uri)
                    viewModel.preferences.recordingFolderUri = uri
                    // The flag is cleared for the newly chosen folder before HideRecordings runs
                    // against it.
                    viewModel.preferences.nomediaCreatedByUs = false
                    HideRecordings.applyAsync(context)
                }
            }
            viewModel.refresh()
        }
    // Unlike the recording-folder picker, this one applies no cloud-folder check.
    val driveFolderPickerLauncher =
        rememberLauncherForActivityResult(PersistentFolderPickerContract()) { uri: Uri? ->
            if (uri != null) {
                takePersistableFolderPermission(context, uri)
                viewModel.setDriveFolderUri(uri)
            }
            viewModel.refresh()
        }
    // The suggested name is built at launch time in onExportSettings as
    // CallVault-settings-yyyy-MM-dd.json, which follows the ISO format of LocalDate.toString.
    val exportSettingsLauncher =
        rememberLauncherForActivityResult(
            ActivityResultContracts.CreateDocument("application/json"),
        ) { uri ->
            if (uri != null) {
                // The launched block is given the context, the uri and the view model.
                scope.launch(
                    block = SettingsScreenSettingsScreenExportSettingsLauncherClosure1x1x1(context, uri, viewModel),
                )
            }
        }
    // The picked file is only staged here; it is applied after confirming in the dialog below.
    val pendingImportJson = remember { mutableStateOf<String?>(null) }
    // Accepts JSON or any text type. The result is not applied here: the block is given
    // pendingImportJson, and the confirmation dialog below acts only once that holds text.
    val importSettingsLauncher =
        rememberLauncherForActivityResult(
            ActivityResultContracts.OpenDocument(),
        ) { uri ->
            if (uri != null) {
                scope.launch(
                    block = SettingsScreenSettingsScreenImportSettingsLauncherClosure1x1x1(context, uri, pendingImportJson),
                )
            }
        }
    // Taps are ignored while a report is being prepared.
    val handleShareLogs = {
        if (!preparingReport.value) {
            scope.launch(
                block = SettingsScreenSettingsScreenOnShareLogsClosure1x1x1(context, preparingReport),
            )
        }
    }
    // Only the file name is fixed here, using the current local time. The report itself is built
    // later, in the save launcher's callback, once the user has picked a location.
    val handleSaveLogs = {
        if (!preparingReport.value) {
            val now = LocalDateTime.now()
            saveReportLauncher.launch(
                ReportBundle.suggestedFileName(
                    now.year,
                    now.monthValue,
                    now.dayOfMonth,
                    now.hour,
                    now.minute,
                ),
            )
        }
    }

    // Both values are cached and re-read only when updateTrigger changes. A preference write that
    // does not bump the trigger will not change the mode or the layout until that happens.
    val privilegedMode = remember(updateTrigger) { viewModel.preferences.privilegedMode }
    val useClassicScreen = remember(updateTrigger) { viewModel.preferences.isClassicSettingsScreen }

    // Picker launchers wrapped as plain callbacks for the content below.
    val onSelectFolder: () -> Unit = { folderPickerLauncher.launch(viewModel.preferences.recordingFolderUri) }
    val onSelectDriveFolder: () -> Unit = { driveFolderPickerLauncher.launch(viewModel.preferences.driveFolderUri) }
    val onOpenContactsIncoming: () -> Unit = { contactPickerViewModel.openContactPicker(ContactPickerType.INCOMING) }
    val onOpenContactsOutgoing: () -> Unit = { contactPickerViewModel.openContactPicker(ContactPickerType.OUTGOING) }
    val onConfirmContacts: (Set<String>) -> Unit = {
        contactPickerViewModel.confirmContactPicker(it)
        viewModel.refresh()
    }
    val onDismissContacts: () -> Unit = { contactPickerViewModel.dismissContactPicker() }

    // Makes privilegedMode available to every descendant through LocalPrivilegedMode without
    // passing it as a parameter.
    CompositionLocalProvider(
        LocalPrivilegedMode provides privilegedMode,
    ) {
        // Both layouts receive the same preferences, actions and callbacks, so any behaviour wired
        // up above applies whichever layout is shown.
        if (useClassicScreen) {
            SettingsContent(
                preferences = viewModel.preferences,
                updateTrigger = updateTrigger,
                actions = viewModel,
                contactPickerState = contactPickerState,
                onBack = onBack,
                onSelectFolder = onSelectFolder,
                onSelectDriveFolder = onSelectDriveFolder,
                onOpenContactsIncoming = onOpenContactsIncoming,
                onOpenContactsOutgoing = onOpenContactsOutgoing,
                onConfirmContacts = onConfirmContacts,
                onDismissContacts = onDismissContacts,
                onShareLogs = handleShareLogs,
                onSaveLogs = handleSaveLogs,
                onExportSettings = {
                    exportSettingsLauncher.launch(
                        "CallVault-settings-${LocalDate.now()}.json",
                    )
                },
                onImportSettings = {
                    importSettingsLauncher.launch(arrayOf("application/json", "text/*"))
                },
                modifier = modifier,
            )
        } else {
            // The scoped layout additionally receives the current scope and a way to change it.
            ScopedSettingsContent(
                preferences = viewModel.preferences,
                updateTrigger = updateTrigger,
                actions = viewModel,
                contactPickerState = contactPickerState,
                onBack = onBack,
                onSelectFolder = onSelectFolder,
                onSelectDriveFolder = onSelectDriveFolder,
                onOpenContactsIncoming = onOpenContactsIncoming,
                onOpenContactsOutgoing = onOpenContactsOutgoing,
                onConfirmContacts = onConfirmContacts,
                onDismissContacts = onDismissContacts,
                onShareLogs = handleShareLogs,
                onSaveLogs = handleSaveLogs,
                onExportSettings = {
                    exportSettingsLauncher.launch(
                        "CallVault-settings-${LocalDate.now()}.json",
                    )
                },
                onImportSettings = {
                    importSettingsLauncher.launch(arrayOf("application/json", "text/*"))
                },
                settingsScope = settingsScope,
                onScopeChange = onScopeChange,
                modifier = modifier,
            )
        }
    }
    // Both the dismiss callback and the confirm button are empty, so back and outside taps do
    // nothing. The dialog goes away only when preparingReport becomes false.
    if (preparingReport.value) {
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {},
            text = { Text(stringResource(R.string.system_report_collecting)) },
        )
    }
    // The staged text is cleared before importSettings runs, so a recomposition cannot show the
    // dialog a second time. A result of 0 or more counts as success and is shown in the message
    // (for example, 3 gives the "done" text with 3). A negative result shows the failure text.
    // Dismissing or cancelling discards the staged text without applying it.
    pendingImportJson.value?.let { json ->
        AlertDialog(
            onDismissRequest = { pendingImportJson.value = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        pendingImportJson.value = null
                        val applied = viewModel.importSettings(json)
                        Toast.makeText(
                            context,
                            if (applied >= 0) {
                                context.getString(R.string.settings_import_done, applied)
                            } else {
                                context.getString(R.string.settings_import_failed)
                            },
                            Toast.LENGTH_LONG,
                        ).show()
                    },
                ) { Text(stringResource(R.string.settings_import_confirm)) }
            },
            dismissButton = {
                TextButton(onClick = { pendingImportJson.value = null }) {
                    Text(stringResource(R.string.cancel))
                }
            },
            title = { Text(stringResource(R.string.settings_import_replace_title)) },
            text = { Text(stringResource(R.string.settings_import_replace_msg)) },
        )
    }
}

/**
 * Builds the app report and, within [SYSTEM_REPORT_BUDGET_MS], the system report.
 * The system report is null when it could not be collected in time.
 */
internal suspend fun buildReports(context: Context): Pair<File?, File?> {
    // The app report is finished first, on the IO dispatcher. Only after that does system
    // collection start, so the time budget covers the system part alone.
    val report = withContext(Dispatchers.IO) { AppLogger.buildShareableReport(context) }
    // This is a standalone scope, not a child of the caller, so the caller's cancellation does not
    // reach it automatically. Both exit paths below therefore cancel it explicitly.
    val collector = CoroutineScope(Dispatchers.IO)
    val pending = collector.async { SystemLogCollector.buildReport(context) }
    val systemReport = try {
        // withTimeoutOrNull returns null when the budget runs out, and so does a collector that
        // itself yields null. Both cases are handled by the same branch below.
        withTimeoutOrNull(SYSTEM_REPORT_BUDGET_MS) { pending.await() }
    } catch (e: CancellationException) {
        collector.cancel()
        throw e
    }
    if (systemReport == null) {
        // Cancelling stops a collection that may still be running after the timeout, so it does
        // not keep working on IO after this function has returned.
        collector.cancel()
        AppLogger.w(
            "CV:Settings",
            "System report not attached (empty or over ${SYSTEM_REPORT_BUDGET_MS}ms); " +
                "going on with the app report alone",
        )
    }
    // The first element is the app report and the second is the system report, which is null
    // whenever it was not attached.
    return report to systemReport
}

/** Classic settings layout: every section in a single scrolling list. */
@Composable
fun SettingsContent(
    preferences: AppPreferences,
    updateTrigger: Int,
    actions: SettingsActions,
    contactPickerState: ContactPickerState,
    onBack: () -> Unit,
    onSelectFolder: () -> Unit,
    onSelectDriveFolder: () -> Unit,
    onOpenContactsIncoming: () -> Unit,
    onOpenContactsOutgoing: () -> Unit,
    onConfirmContacts: (Set<String>) -> Unit,
    onDismissContacts: () -> Unit,
    onShareLogs: () -> Unit,
    onSaveLogs: () -> Unit,
    onExportSettings: () -> Unit,
    onImportSettings: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The licenses dialog flag is not saved, so the dialog closes after a configuration change.
    var showLicensesDialog by remember { mutableStateOf(false) }
    // Only one section is open at a time.
    var openSection by rememberSaveable { mutableStateOf<String?>(null) }
    // Tapping the open section closes it, and tapping any other section replaces it. For example,
    // with "audio" open, toggling "audio" gives null, while toggling "storage" gives "storage".
    val onToggleSection: (String) -> Unit = { id -> openSection = if (openSection == id) null else id }

    // The list's content padding adds the scaffold's top and bottom insets plus 8dp at the top and
    // 28dp at the bottom.
    CvScaffold(
        title = stringResource(R.string.general_settings),
        modifier =
            modifier
                .fillMaxSize(),
        subtitle = stringResource(R.string.settings_ui_subtitle),
        onBack = onBack,
    ) { padding ->
        LazyColumn(
            modifier =
                Modifier
                    .fillMaxSize()
                    .navigationBarsPadding(),
            contentPadding = PaddingValues(start = 20.dp, top = padding.calculateTopPadding() + 8.dp, end = 20.dp, bottom = padding.calculateBottomPadding() + 28.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            item {
                // The trailing lambda given to the subsection calls actions.refreshSettings.
                PrivilegedModeSubSection { actions.refreshSettings() }
                OemGateNotice(Modifier.padding(horizontal = 8.dp, vertical = 4.dp))
            }

            item { SettingsLayoutSwitchCard(preferences, actions) }

            item {
                RecordingSection(
                    preferences,
                    updateTrigger,
                    actions,
                    openSection == SECTION_RECORDING,
                    onToggleSection = { onToggleSection(SECTION_RECORDING) },
                    onOpenContactsIncoming = onOpenContactsIncoming,
                    onOpenContactsOutgoing = onOpenContactsOutgoing,
                )
            }

            item {
                // The section also shows as open under the retention id, but its toggle always
                // passes the storage id. With "retention" open, a tap therefore switches
                // openSection to "storage" and the section stays open, instead of closing.
                StorageSection(
                    preferences,
                    updateTrigger,
                    actions,
                    openSection == SECTION_STORAGE || openSection == SECTION_RETENTION,
                    onToggle = { onToggleSection(SECTION_STORAGE) },
                    onSelectFolder = onSelectFolder,
                    onSelectDriveFolder = onSelectDriveFolder,
                )
            }

            item {
                AudioSection(preferences, updateTrigger, actions, openSection == SECTION_AUDIO, onToggleExpanded = { onToggleSection(SECTION_AUDIO) })
            }

            item {
                TranscriptionSection(
                    preferences,
                    updateTrigger,
                    actions,
                    openSection == SECTION_TRANSCRIPTION,
                    onToggle = { onToggleSection(SECTION_TRANSCRIPTION) },
                ) {
                    // The summary rows are passed as the transcription section's trailing content
                    // slot.
                    SummarySettingsRows(preferences, updateTrigger, actions)
                }
            }

            item {
                // Open under any of four ids, while its toggle passes only the general id. As with
                // storage, a tap while one of the other three ids is set leaves the section open.
                GeneralSection(
                    preferences,
                    updateTrigger,
                    actions,
                    openSection == SECTION_GENERAL || openSection == SECTION_VISUAL || openSection == SECTION_EXPERIMENTAL || openSection == SECTION_UPDATES,
                    onToggle = { onToggleSection(SECTION_GENERAL) },
                )
            }

            item {
                BugReportSection(
                    preferences,
                    updateTrigger,
                    actions,
                    onShareLogs,
                    onSaveLogs,
                    openSection == SECTION_BUG_REPORT,
                    onToggleExpanded = { onToggleSection(SECTION_BUG_REPORT) },
                )
            }

            item {
                // The second argument sets the flag that shows the licenses dialog below.
                AboutSection(actions.appVersion, { showLicensesDialog = true }, openSection == SECTION_ABOUT, onToggleExpanded = { onToggleSection(SECTION_ABOUT) })
            }

            item {
                ExportImportRow(onExportSettings, onImportSettings)
            }
        }
    }

    if (showLicensesDialog) {
        // The dismiss callback clears the flag, which removes the dialog on the next
        // recomposition.
        LicensesDialog { showLicensesDialog = false }
    }

    // Composed on every pass, outside the scaffold, with the state from ContactPickerViewModel.
    // Whether anything appears is left to the picker and its state.
    SettingsContactPicker(
        state = contactPickerState,
        onConfirm = onConfirmContacts,
        onDismiss = onDismissContacts,
    )
}

/**
 * The preview shows only the title text inside MaterialTheme and builds no view model or settings
 * content.
 */
@Preview(showBackground = true, name = "Settings")
@Composable
private fun SettingsScreenPreview() {
    MaterialTheme {
        Text(stringResource(R.string.general_settings))
    }
}
