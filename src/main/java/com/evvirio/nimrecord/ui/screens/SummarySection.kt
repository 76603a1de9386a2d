/*
 * Renders the settings rows for the summary model, choosing which controls appear from the model's
 * download state. SummaryRows reads that state and a "confirm requirements" preference, both
 * refreshed when updateTrigger changes. Download, resume and import actions pass through one gate
 * that may first show a requirements dialog and holds the action until the user proceeds.
 * Discarding partial bytes and deleting the installed model share one confirmation dialog, and
 * every row callback receives SummaryModel.DEFAULT. The text helpers build the requirements and
 * licence wording, with sizes shown in decimal gigabytes.
 */
package com.evvirio.nimrecord.ui.screens

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.evvirio.nimrecord.R
import com.evvirio.nimrecord.data.AppPreferences
import com.evvirio.nimrecord.summary.SummaryModel
import com.evvirio.nimrecord.ui.common.ConfirmDialog
import com.evvirio.nimrecord.ui.common.ModelDownloadState
import com.evvirio.nimrecord.ui.common.SummaryRequirementsDialog
import com.evvirio.nimrecord.ui.common.rememberModelDownloadState

@Composable
fun SummaryRows(
    updateTrigger: Int,
    onDownload: (SummaryModel) -> Unit,
    onCancel: (SummaryModel) -> Unit,
    onDelete: (SummaryModel) -> Unit,
    onImport: (SummaryModel, Uri) -> Unit,
    onCancelImport: (SummaryModel) -> Unit,
    onBackup: ((SummaryModel, Uri) -> Unit)? = null,
    onCancelBackup: (SummaryModel) -> Unit = {},
    extraRows: @Composable ColumnScope.() -> Unit = {},
) {
    val context = LocalContext.current
    val model = SummaryModel.DEFAULT
    // updateTrigger is passed along with the model, so the caller can bump it to get the state
    // read again for the same model.
    val state by rememberModelDownloadState(model, updateTrigger)
    // Keyed on context, so one AppPreferences instance survives recompositions and is shared by
    // the gate and the dialog's "don't ask again" write.
    val appPreferences = remember(context) { AppPreferences(context) }
    // Re-read the preference whenever updateTrigger changes.
    val confirmRequirements = remember(updateTrigger) {
        appPreferences.summaryConfirmRequirements
    }
    var showRequirementsDialog by remember { mutableStateOf(false) }
    // Holds the action deferred by the requirements dialog; it is cleared on dismiss and after it
    // runs on proceed, so a stale action never runs twice.
    var pendingAction by remember { mutableStateOf<(() -> Unit)?>(null) }
    // Returns a gate: when confirmation is on, it stores the action and opens the dialog,
    // otherwise it runs the action at once. It is keyed on confirmRequirements, so the lambda
    // always sees the flag value read for the current updateTrigger.
    val confirmThen: (() -> Unit) -> Unit = remember(confirmRequirements) {
        { action ->
            if (confirmRequirements) {
                pendingAction = action
                showRequirementsDialog = true
            } else {
                action()
            }
        }
    }
    // One download action, gated by confirmThen, serves the download, resume and
    // retry-after-failure rows alike.
    val download = remember(onDownload, confirmThen) { { confirmThen { onDownload(model) } } }
    // The dialog exists only while the flag is true; proceeding hides it first, optionally turns
    // the preference off, then runs and clears the pending action.
    if (showRequirementsDialog) {
        SummaryRequirementsDialog(
            model = model,
            onDismiss = {
                showRequirementsDialog = false
                pendingAction = null
            },
            onProceed = { dontAskAgain ->
                showRequirementsDialog = false
                if (dontAskAgain) appPreferences.summaryConfirmRequirements = false
                pendingAction?.invoke()
                pendingAction = null
            },
        )
    }
    // Binds the fixed model to the import callback; remembered per onImport so the picker gets a
    // stable lambda across recompositions.
    val onPick = remember(onImport) { { uri: Uri -> onImport(model, uri) } }
    val pickFile = rememberModelImportPicker(onPick)
    // The picker launch goes through confirmThen as beforePick, so import can face the same
    // requirements dialog as download; a null importError shows no failure text.
    val importRow: @Composable (String?) -> Unit = { importError ->
        ModelImportRow(
            model = model,
            launchPicker = pickFile,
            beforePick = confirmThen,
            failureText = importError,
        )
    }
    val downloadRow: @Composable () -> Unit = {
        NavigationRow(
            Icons.Filled.Download,
            stringResource(R.string.summary_model_download),
            stringResource(
                R.string.summary_model_download_subtitle,
                model.sizeBytes.toGigabytes(),
            ),
            onClick = download,
        )
    }
    // One confirmation serves both discarding partial bytes and deleting the
    // installed model; the byte count tells which of the two it is.
    var pendingDiscard by remember { mutableStateOf<Long?>(null) }
    // The byte count picks the wording: the installed row passes exactly sizeBytes, which gives
    // delete texts, while a paused download of, say, 1.2 GB of a 2 GB model gives discard texts.
    // Both paths end in the same onDelete(model).
    pendingDiscard?.let { bytes ->
        val deletesCompleted = bytes >= model.sizeBytes
        ConfirmDialog(
            title = stringResource(
                if (deletesCompleted) R.string.summary_delete_confirm_title
                else R.string.summary_discard_confirm_title,
            ),
            body = stringResource(
                if (deletesCompleted) R.string.summary_delete_confirm_body
                else R.string.summary_discard_confirm_body,
                bytes.toGigabytes(),
            ),
            confirmLabel = stringResource(
                if (deletesCompleted) R.string.summary_delete_confirm_confirm
                else R.string.summary_discard_confirm_confirm,
            ),
            onDismiss = { pendingDiscard = null },
            onConfirm = {
                pendingDiscard = null
                onDelete(model)
            },
        )
    }
    // Rows for the leftovers of an aborted download: resume from them, or
    // discard them after a confirmation.
    val pausedRows: @Composable (Long) -> Unit = { downloaded ->
        NavigationRow(
            Icons.Filled.Download,
            stringResource(R.string.summary_model_resume),
            stringResource(
                R.string.summary_model_resume_subtitle,
                downloaded.toGigabytes(),
                model.sizeBytes.toGigabytes(),
            ),
            onClick = download,
        )
        NavigationRow(
            Icons.Filled.Delete,
            stringResource(R.string.summary_model_discard),
            stringResource(
                R.string.summary_model_discard_subtitle,
                downloaded.toGigabytes(),
            ),
            onClick = { pendingDiscard = downloaded },
        )
    }
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The requirements paragraph always comes first, whatever the state, before any action
        // rows.
        ExplanationParagraph(summaryRequirementsText(model))
        // Absent, Paused and Failed add an import row without an error; ImportFailed adds one with
        // failure text; Installed, Waiting, Downloading and Importing offer no import.
        when (val current = state) {
            ModelDownloadState.Installed -> {
                NavigationRow(
                    Icons.Filled.Delete,
                    stringResource(R.string.summary_model_delete),
                    stringResource(R.string.summary_model_installed),
                    onClick = { pendingDiscard = model.sizeBytes },
                )
                // The backup row appears only when the caller supplies onBackup; onCancelBackup
                // defaults to a no-op.
                if (onBackup != null) {
                    ModelBackupRow(
                        model = model,
                        onPicked = { uri -> onBackup(model, uri) },
                        onCancel = { onCancelBackup(model) },
                    )
                }
            }
            ModelDownloadState.Absent -> {
                downloadRow()
                importRow(null)
            }
            is ModelDownloadState.Paused -> {
                pausedRows(current.downloadedBytes)
                importRow(null)
            }
            // Waiting passes a null percent, while Downloading passes current.percent both into
            // the label and as the row's percent.
            ModelDownloadState.Waiting -> ModelDownloadingRow(
                stringResource(R.string.summary_model_waiting),
                percent = null,
                onCancel = { onCancel(model) },
            )
            is ModelDownloadState.Downloading -> ModelDownloadingRow(
                stringResource(R.string.summary_model_downloading, current.percent),
                current.percent,
                onCancel = { onCancel(model) },
            )
            is ModelDownloadState.Importing -> ModelImportingRow(
                percent = current.percent,
                onCancel = { onCancelImport(model) },
            )
            is ModelDownloadState.ImportFailed -> {
                // Leftover bytes still offer resume/discard, otherwise the
                // plain download row; the import row shows the failure.
                if (current.partialBytes > 0) {
                    pausedRows(current.partialBytes)
                } else {
                    downloadRow()
                }
                importRow(
                    importFailureText(
                        current.reason,
                        model,
                        current.otherModelId,
                    ),
                )
            }
            is ModelDownloadState.Failed -> {
                // Only the "insufficient-storage" and "verification-failed" reasons get specific
                // messages; any other reason falls back to the generic failure text. Tapping
                // retries through the gated download action.
                NavigationRow(
                    Icons.Filled.Download,
                    stringResource(R.string.summary_model_download),
                    stringResource(
                        when (current.reason) {
                            "insufficient-storage" -> R.string.summary_model_failed_space
                            "verification-failed" -> R.string.summary_model_failed_verify
                            else -> R.string.summary_model_failed
                        },
                    ),
                    onClick = download,
                )
                importRow(null)
            }
        }
        // Caller-supplied rows sit after the state rows and before the licence paragraph.
        extraRows()
        ExplanationParagraph(stringResource(R.string.summary_model_licence))
    }
}

/** The requirements paragraph: weight and peak-memory sizes, stated before
 *  any action-row controls and before the (separate) licence note. */
@Composable
fun summaryRequirementsText(model: SummaryModel = SummaryModel.DEFAULT): String =
    stringResource(
        R.string.summary_requirements_body,
        model.sizeBytes.toGigabytes(),
        model.peakMemoryBytes.toGigabytes(),
    )

/** The full explanation text of the summary model (requirements + licence),
 *  composed as [SummaryRows] renders it. */
@Composable
fun summaryModelExplanation(): String =
    joinExplanations(
        summaryRequirementsText(),
        stringResource(R.string.summary_model_licence),
    ).orEmpty()

/**
 * Decimal units with float division, for example 2_500_000_000 bytes becomes 2.5f.
 */
private fun Long.toGigabytes(): Float = this / 1_000_000_000f
