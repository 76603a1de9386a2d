/*
 * Shows one wizard step whose fields take their starting values from AppPreferences and write
 * every choice straight back, so picking a value also saves it. Each preference is mirrored in
 * Compose state so the screen recomposes when the user changes it. The stored model id picks which
 * model's download rows appear. Download, cancel, delete and import actions are not handled here:
 * the caller's callbacks and updateTrigger are passed on unchanged to both groups of rows.
 */
package com.evvirio.nimrecord.ui.screens

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.evvirio.nimrecord.R
import com.evvirio.nimrecord.data.AppPreferences
import com.evvirio.nimrecord.transcription.TranscriptionScheduler
import com.evvirio.nimrecord.transcription.model.DownloadableModel
import com.evvirio.nimrecord.transcription.model.TranscriptionModel
import com.evvirio.nimrecord.ui.common.CvCard
import com.evvirio.nimrecord.ui.common.TranscriptionLabels

/**
 * The setup wizard's transcription + summarisation step: pick the mode, language and model, then
 * download or import the transcription and summarisation models.
 */
@Composable
fun ModelsStep(
    updateTrigger: Int,
    onDownloadModel: (DownloadableModel) -> Unit,
    onCancelModelDownload: (DownloadableModel) -> Unit,
    onDeleteModel: (DownloadableModel) -> Unit,
    onImportModel: (DownloadableModel, Uri) -> Unit,
    onCancelModelImport: (DownloadableModel) -> Unit,
) {
    val context = LocalContext.current
    // Remembered so recompositions reuse one AppPreferences instance instead of building a new one
    // each time.
    val prefs = remember { AppPreferences(context) }
    // The preference is read only when this state is first created; later changes made elsewhere
    // are not seen while the step stays composed.
    var mode by remember { mutableStateOf(prefs.transcriptionMode) }
    var language by remember { mutableStateOf(prefs.transcriptionLanguage) }
    // The chosen model; the per-model rows below follow this selection.
    var modelId by remember { mutableStateOf(prefs.transcriptionModelId) }
    // An id with no matching model falls back to DEFAULT, so the rows below always have a model
    // even when the stored id is unknown.
    val selectedModel = TranscriptionModel.fromId(modelId) ?: TranscriptionModel.DEFAULT

    // Used only in the note above the model field.
    val modelSizes = TranscriptionModel.entries.map { option ->
        stringResource(R.string.wizard_transcription_model_size, stringResource(TranscriptionLabels.titleOf(option)), option.sizeBytes / BYTES_PER_MB)
    }.joinToString(
        stringResource(R.string.list_separator),
    )
    // The transcription language starts out as the phone's own language: say so when that
    // default is what's in place.
    val languageIsPhoneDefault = language != null && language == AppPreferences.DefaultsValue.TRANSCRIPTION_LANGUAGE

    // Transcription essentials in the first card, summarisation in the second.
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        CvCard(contentPadding = PaddingValues(vertical = 8.dp)) {
            // The tip describes the current mode's effect.
            WithInfo(
                stringResource(R.string.transcription_mode_label),
                stringResource(transcriptionModeNoteRes(mode)),
            ) {
                // The local state changes first, then the preference is written, and only then is
                // TranscriptionScheduler.apply called, so it runs after the new mode is stored.
                TranscriptionModeField(mode) { chosen ->
                    mode = chosen
                    prefs.transcriptionMode = chosen
                    TranscriptionScheduler.apply(context)
                }
            }
            WithInfo(
                stringResource(R.string.transcription_language_label),
                if (languageIsPhoneDefault) {
                    // This note only appears while the language still equals the stored default.
                    stringResource(R.string.wizard_transcription_language_note)
                } else {
                    // Once another language is chosen, no note text is passed.
                    null
                },
            ) {
                TranscriptionLanguageField(language) { chosen ->
                    language = chosen
                    prefs.transcriptionLanguage = chosen
                }
            }
            WithInfo(
                stringResource(R.string.transcription_model_label),
                stringResource(R.string.wizard_transcription_model_sizes_note, modelSizes),
            ) {
                // Picking a model changes selectedModel on the next recomposition, which swaps the
                // rows below to that model.
                TranscriptionModelField(modelId) { chosen ->
                    modelId = chosen
                    prefs.transcriptionModelId = chosen
                }
            }
            SettingsSubHeader(stringResource(R.string.settings_section_transcription))
            // The callbacks go through unchanged; updateTrigger is passed so the caller can bump
            // it to refresh the download state.
            TranscriptionModelRows(
                model = selectedModel,
                updateTrigger = updateTrigger,
                onDownload = onDownloadModel,
                onCancel = onCancelModelDownload,
                onDelete = onDeleteModel,
                onImport = onImportModel,
                onCancelImport = onCancelModelImport,
            )
        }
        // This card has no selection field: SummaryRows gets no model, only the same trigger and
        // callbacks.
        CvCard(contentPadding = PaddingValues(vertical = 8.dp)) {
            // The row label carries the wizard heading itself.
            val summariesLabel = stringResource(R.string.wizard_transcription_summary_heading)
            WithInfo(summariesLabel, stringResource(R.string.wizard_transcription_summary_body)) {
                // Wrapping the subheader in WithInfo puts the wizard's explanation beside the
                // heading, not in a separate row.
                SettingsSubHeader(summariesLabel)
            }
            // These are the same callbacks as the transcription rows, so the caller tells the two
            // apart only by the DownloadableModel it receives.
            SummaryRows(
                updateTrigger = updateTrigger,
                onDownload = onDownloadModel,
                onCancel = onCancelModelDownload,
                onDelete = onDeleteModel,
                onImport = onImportModel,
                onCancelImport = onCancelModelImport,
            )
        }
    }
}
