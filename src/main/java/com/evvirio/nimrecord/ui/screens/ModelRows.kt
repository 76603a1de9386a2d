package com.evvirio.nimrecord.ui.screens

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.evvirio.nimrecord.R
import com.evvirio.nimrecord.transcription.model.TranscriptionModel
import com.evvirio.nimrecord.ui.common.ModelDownloadState
import com.evvirio.nimrecord.ui.common.rememberModelDownloadState

/**
 * Divisor that turns a 0-100 percent into the 0-1 fraction the progress bar expects.
 */
private const val PERCENT: Float = 100f

/** Progress-track alpha for the determinate download bar. Presentation-only. */
private const val TRACK_ALPHA: Float = 0.2f

/**
 * Settings rows for one transcription model plus its from-file import row. Which rows show
 * depends on the model's current [ModelDownloadState].
 *
 * @param onDownload kick off (or resume) a network download of [model].
 * @param onCancel cancel an in-flight download of [model].
 * @param onDelete delete the installed [model].
 * @param onImport import the [model] from a picked file URI.
 * @param onCancelImport cancel a running import of [model].
 * @param onBackup export the installed [model] to a user-picked URI. When null the backup row
 *   is hidden.
 * @param onCancelBackup cancel an in-flight export of [model].
 */
@Composable
fun TranscriptionModelRows(
    model: TranscriptionModel,
    updateTrigger: Int,
    onDownload: (TranscriptionModel) -> Unit,
    onCancel: (TranscriptionModel) -> Unit,
    onDelete: (TranscriptionModel) -> Unit,
    onImport: (TranscriptionModel, Uri) -> Unit,
    onCancelImport: (TranscriptionModel) -> Unit,
    onBackup: ((TranscriptionModel, Uri) -> Unit)? = null,
    onCancelBackup: (TranscriptionModel) -> Unit = {},
) {
    val state by rememberModelDownloadState(model, updateTrigger)
    val onPick = rememberModelImportPicker { uri -> onImport(model, uri) }

    // Shared by four branches. Null means no failure text; only ImportFailed passes a message.
    val importRow: @Composable (String?) -> Unit = { importError ->
        ModelImportRow(
            model = model,
            launchPicker = onPick,
            failureText = importError,
        )
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Copied into a local because `state` is a delegated property and can't be smart-cast;
        // each `is` branch below reads fields off `current` instead.
        when (val current = state) {
            ModelDownloadState.Installed -> {
                NavigationRow(
                    icon = Icons.Filled.Delete,
                    title = stringResource(R.string.transcription_model_delete),
                    subtitle = stringResource(R.string.transcription_model_installed),
                    onClick = { onDelete(model) },
                )
                // Backup row only for an installed model.
                if (onBackup != null) {
                    // `onBackup` is a parameter, so the null check above smart-casts it for use
                    // inside this lambda.
                    ModelBackupRow(
                        model = model,
                        onPicked = { uri -> onBackup(model, uri) },
                        onCancel = { onCancelBackup(model) },
                    )
                }
            }

            ModelDownloadState.Absent -> {
                TranscriptionDownloadRow(model, onDownload)
                importRow(null)
            }

            // A partial from a prior interrupted pull reads as "Resume …" and carries the MB
            // already on disk; the import row stays available.
            is ModelDownloadState.Paused -> {
                TranscriptionResumeRow(model, current.downloadedBytes, onDownload)
                importRow(null)
            }

            // Null percent makes the bar indeterminate while queued. No import row is offered
            // here, nor while downloading or importing.
            ModelDownloadState.Waiting -> {
                ModelDownloadingRow(
                    label = stringResource(R.string.transcription_model_waiting),
                    percent = null,
                    onCancel = { onCancel(model) },
                )
            }

            is ModelDownloadState.Downloading -> {
                ModelDownloadingRow(
                    label =
                        stringResource(R.string.transcription_model_downloading, current.percent),
                    percent = current.percent,
                    onCancel = { onCancel(model) },
                )
            }

            is ModelDownloadState.Importing -> {
                // Only the progress row shows while an import runs, so a second file can't be
                // picked mid-import.
                ModelImportingRow(current.percent) { onCancelImport(model) }
            }

            // The import row stays so another file can be picked; its error text carries why the
            // last attempt failed. A preserved partial offers Resume instead of Download.
            is ModelDownloadState.ImportFailed -> {
                // Zero partial bytes means nothing was kept, so the plain Download row shows. Any
                // positive count switches to Resume and shows how far the pull got.
                if (current.partialBytes > 0) {
                    TranscriptionResumeRow(model, current.partialBytes, onDownload)
                } else {
                    TranscriptionDownloadRow(model, onDownload)
                }
                importRow(
                    importFailureText(current.reason, model, current.otherModelId)
                )
            }

            is ModelDownloadState.Failed -> {
                // Only the two known reason strings get a specific subtitle. Any other reason,
                // including an unrecognised one, falls back to the generic failure text.
                NavigationRow(
                    icon = Icons.Filled.Download,
                    title = stringResource(R.string.transcription_model_download),
                    subtitle =
                        stringResource(
                            when (current.reason) {
                                "insufficient-storage" -> R.string.transcription_model_failed_space
                                "verification-failed" -> R.string.transcription_model_failed_verify
                                else -> R.string.transcription_model_failed
                            }
                        ),
                    onClick = { onDownload(model) },
                )
                // The failure reason is on the download row's subtitle, so the import row carries
                // no error text.
                importRow(null)
            }
        }
    }
}

/** "Resume …" row for [model] with [downloadedBytes] already on disk from an interrupted pull. */
@Composable
private fun TranscriptionResumeRow(
    model: TranscriptionModel,
    downloadedBytes: Long,
    onDownload: (TranscriptionModel) -> Unit,
) {
    // Long division truncates, so a partial smaller than BYTES_PER_MB shows as 0 and sizes are
    // rounded down.
    NavigationRow(
        icon = Icons.Filled.Download,
        title = stringResource(R.string.transcription_model_resume),
        subtitle =
            stringResource(
                R.string.transcription_model_resume_subtitle,
                downloadedBytes / BYTES_PER_MB,
                model.sizeBytes / BYTES_PER_MB,
            ),
        onClick = { onDownload(model) },
    )
}

@Composable
private fun TranscriptionDownloadRow(
    model: TranscriptionModel,
    onDownload: (TranscriptionModel) -> Unit,
) {
    NavigationRow(
        icon = Icons.Filled.Download,
        title = stringResource(R.string.transcription_model_download),
        subtitle =
            stringResource(R.string.transcription_model_download_subtitle, model.sizeBytes / BYTES_PER_MB),
        onClick = { onDownload(model) },
    )
}

/**
 * The in-progress row: a label with a Cancel affordance plus a progress bar. The bar is
 * determinate when [percent] (0-100) is known and indeterminate when it is null.
 *
 * @param cancelLabel subtitle shown under the label; defaults to the Cancel string.
 */
@Composable
fun ModelDownloadingRow(
    label: String,
    percent: Int?,
    onCancel: () -> Unit,
    cancelLabel: String? = stringResource(R.string.summary_model_cancel),
) {
    // Primary accent for the bar, with a faint track of the same colour.
    val color = MaterialTheme.colorScheme.primary
    val track = color.copy(alpha = TRACK_ALPHA)
    val barModifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        NavigationRow(
            icon = Icons.Filled.Close,
            title = label,
            subtitle = cancelLabel,
            onClick = onCancel,
        )
        // Determinate 0-1 fraction once the percent is known; indeterminate otherwise.
        if (percent != null) {
            // Int divided by Float gives a Float fraction, e.g. 42 / 100f = 0.42. Values outside
            // 0-100 are passed through unclamped.
            LinearProgressIndicator(
                progress = { percent / PERCENT },
                modifier = barModifier,
                color = color,
                trackColor = track,
            )
        } else {
            LinearProgressIndicator(
                modifier = barModifier,
                color = color,
                trackColor = track,
            )
        }
        // Gap below the bar so it doesn't butt against the next row.
        Spacer(modifier = Modifier.height(8.dp))
    }
}
