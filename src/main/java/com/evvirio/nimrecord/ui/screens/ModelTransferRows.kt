package com.evvirio.nimrecord.ui.screens

import android.content.ActivityNotFoundException
import android.net.Uri

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FileOpen
import androidx.compose.material.icons.filled.Save
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

import com.evvirio.nimrecord.R
import com.evvirio.nimrecord.transcription.model.DownloadableModel
import com.evvirio.nimrecord.transcription.model.ModelTransfer
import com.evvirio.nimrecord.transcription.model.TranscriptionModel
import com.evvirio.nimrecord.ui.common.ModelBackupState
import com.evvirio.nimrecord.ui.common.TranscriptionLabels
import com.evvirio.nimrecord.ui.common.rememberModelBackupState
import com.evvirio.nimrecord.utils.AppLogger

/**
 * Rows for moving a model's file in or out: import it from a file on the device, and save the
 * installed file elsewhere as a backup.
 */

private const val TAG = "CV:ModelTransferRows"

/**
 * OpenDocument filters by MIME type, and a model file has no type of its own, so any file can be
 * picked; whether it is the right one is checked after the pick.
 */
private val ANY_FILE = arrayOf("*/*")

/** Wires the SAF picker used to import a model file. */
@Composable
fun rememberModelImportPicker(onPicked: (Uri) -> Unit): () -> Unit {
    // A null Uri means the user left the picker without choosing, so nothing is reported.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) onPicked(uri)
    }
    // Keyed on the launcher so callers get the same lambda across recompositions instead of a new
    // click handler each time.
    return remember(picker) { { launchSafely("import", { picker.launch(ANY_FILE) }) } }
}

/**
 * "Import model file…": lets the user pick the model's file from the device.
 *
 * [beforePick], when set, is handed [launchPicker] and decides when the picker opens; otherwise
 * the picker opens right away.
 */
@Composable
fun ModelImportRow(
    model: DownloadableModel,
    launchPicker: () -> Unit,
    beforePick: ((() -> Unit) -> Unit)? = null,
    failureText: String? = null,
) = WithRowInfo {
    NavigationRow(
        icon = Icons.Filled.FileOpen,
        title = stringResource(R.string.model_import),
        subtitle = failureText ?: stringResource(R.string.model_import_subtitle),
        onClick = remember(beforePick, launchPicker) {
            { if (beforePick != null) beforePick(launchPicker) else launchPicker() }
        },
        infoText = stringResource(
            R.string.model_import_info,
            model.fileName,
            model.sizeBytes / BYTES_PER_MB,
        ),
    )
}

/** The progress of an import, shown with the same row as a download. */
@Composable
fun ModelImportingRow(percent: Int?, onCancel: () -> Unit) = ModelDownloadingRow(
    label = percent?.let { stringResource(R.string.model_importing, it) }
        ?: stringResource(R.string.model_import_waiting),
    percent = percent,
    onCancel = onCancel,
    cancelLabel = stringResource(R.string.general_cancel),
)

/**
 * Backup: saves the model's file through the system document picker. While it runs the row shows
 * its progress; otherwise it shows the last outcome.
 */
@Composable
fun ModelBackupRow(
    model: DownloadableModel,
    onPicked: (Uri) -> Unit,
    onCancel: () -> Unit,
) {
    val state = rememberModelBackupState(model).value
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream"),
    ) { uri ->
        if (uri != null) onPicked(uri)
    }
    // Keyed on the model as well, so a different model's row suggests that model's file name as
    // the name of the new document.
    val launch = remember(picker, model) {
        { launchSafely("backup") { picker.launch(model.fileName) } }
    }

    // While a backup runs, the progress row replaces the whole backup row, and the early return
    // keeps the normal row from being drawn too.
    if (state is ModelBackupState.Running) {
        ModelDownloadingRow(
            label = state.percent?.let { stringResource(R.string.model_backing_up, it) }
                ?: stringResource(R.string.model_backup_waiting),
            percent = state.percent,
            onCancel = onCancel,
            cancelLabel = stringResource(R.string.general_cancel),
        )
        return
    }

    WithRowInfo {
        NavigationRow(
            icon = Icons.Filled.Save,
            title = stringResource(R.string.model_backup),
            subtitle = stringResource(
                when (state) {
                    ModelBackupState.Done -> R.string.model_backup_done
                    is ModelBackupState.Failed -> R.string.model_backup_failed
                    else -> R.string.model_backup_subtitle
                },
            ),
            onClick = launch,
            infoText = stringResource(R.string.model_backup_info),
        )
    }
}

/**
 * Only a missing picker is caught; any other exception from the launch still propagates.
 */
private inline fun launchSafely(what: String, launch: () -> Unit) {
    try {
        launch()
    } catch (e: ActivityNotFoundException) {
        // A device without a document picker: log it rather than crash.
        AppLogger.e(TAG, "No document picker for the model $what", e)
    }
}

/** Shows the descriptions of the rows in [content] as info buttons. */
@Composable
private fun WithRowInfo(content: @Composable () -> Unit) {
    // Turns descriptions into info buttons only for the rows inside content.
    CompositionLocalProvider(LocalSettingsDescriptionsAsInfo provides true) {
        content()
    }
}

/** The message for a refused import's reason; unknown reasons read as an unreadable file. */
@StringRes
fun importFailureRes(reason: String?): Int = when (reason) {
    "wrong-file" -> R.string.model_import_failed_wrong_file
    "other-model" -> R.string.model_import_failed_other_model
    "insufficient-storage" -> R.string.model_import_failed_space
    "unreadable" -> R.string.model_import_failed_unreadable
    else -> R.string.model_import_failed_unreadable
}

/** Which model a file turned out to be, for a message naming it. */
private fun otherModelLabel(id: String?): FailureArg {
    val other = ModelTransfer.catalogue().firstOrNull { it.id == id }
    return when {
        // A string resource, resolved when the message is shown.
        other is TranscriptionModel -> FailureArg.Res(TranscriptionLabels.titleOf(other))
        // An id missing from the catalogue is shown as it stands, since there is no title or file
        // name to show instead.
        other == null -> FailureArg.Text(id ?: "")
        else -> FailureArg.Text(other.fileName)
    }
}

/** The message of a refused import, with its arguments not yet resolved. */
fun importFailureMessage(
    reason: String?,
    model: DownloadableModel,
    otherModelId: String? = null,
): ImportFailureMessage {
    val res = importFailureRes(reason)
    // Chosen by the resolved message rather than by the reason, so unknown reasons get the
    // unreadable message with no arguments.
    val args = when (res) {
        R.string.model_import_failed_wrong_file -> listOf(FailureArg.Text(model.fileName))
        R.string.model_import_failed_other_model -> listOf(otherModelLabel(otherModelId))
        else -> emptyList()
    }
    return ImportFailureMessage(res, args)
}

/** [importFailureMessage] as the words to show. */
@Composable
fun importFailureText(
    reason: String?,
    model: DownloadableModel,
    otherModelId: String? = null,
): String {
    // Resource arguments are resolved here, during composition, because stringResource must be
    // called from a composable.
    val message = importFailureMessage(reason, model, otherModelId)
    val args = message.args.map { arg ->
        when (arg) {
            is FailureArg.Text -> arg.text
            is FailureArg.Res -> stringResource(arg.res)
        }
    }
    // The number and order of arguments must match the placeholders of the chosen resource.
    return stringResource(message.res, *args.toTypedArray())
}
