package com.evvirio.nimrecord.ui.screens

import android.text.format.Formatter
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.evvirio.nimrecord.R
import com.evvirio.nimrecord.data.recordings.AudioImport
import com.evvirio.nimrecord.data.recordings.ImportedRecording
import com.evvirio.nimrecord.data.recordings.SharedAudio
import com.evvirio.nimrecord.transcription.model.TranscriptionModel
import com.evvirio.nimrecord.ui.common.CvCard
import com.evvirio.nimrecord.ui.common.CvPrimaryButton
import com.evvirio.nimrecord.ui.common.CvScaffold
import com.evvirio.nimrecord.ui.common.CvSecondaryButton
import com.evvirio.nimrecord.ui.common.TranscriptionLabels
import com.evvirio.nimrecord.ui.viewmodels.ShareImportViewModel.State

/** The steps of taking a shared audio file in, one [state] at a time. */
@Composable
internal fun ShareImportScreen(
    state: State,
    onChoose: (ImportedRecording.Kind) -> Unit,
    onLanguageChosen: (String, String, String?) -> Unit,
    onConfirm: (String, String?, Boolean) -> Unit,
    onDecline: (String) -> Unit,
    onClose: () -> Unit,
) {
    CvScaffold(title = stringResource(R.string.share_import_title)) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            CvCard {
                when (state) {
                    State.Starting, State.Importing -> {
                        if (state == State.Importing) Text(stringResource(R.string.share_import_importing))
                        LinearProgressIndicator()
                    }
                    is State.ShareRefused -> Ending(stringResource(refusalOf(state.reason)), onClose)
                    is State.ImportRefused -> Ending(stringResource(refusalOf(state.reason)), onClose)
                    is State.Deciding -> {
                        val size = Formatter.formatShortFileSize(LocalContext.current, state.sizeBytes.coerceAtLeast(0))
                        Text(stringResource(R.string.share_import_deciding, state.displayName, size))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            CvPrimaryButton(stringResource(R.string.share_import_kind_call), { onChoose(ImportedRecording.Kind.CALL) })
                            CvSecondaryButton(stringResource(R.string.share_import_kind_audio), { onChoose(ImportedRecording.Kind.AUDIO) })
                        }
                    }
                    is State.TooLong -> Ending(added(state.displayName), onClose, stringResource(R.string.share_import_too_long, state.minutes))
                    is State.NoModel -> Ending(added(state.displayName), onClose, stringResource(R.string.share_import_no_model))
                    is State.AskingLanguage -> {
                        var language by remember { mutableStateOf(state.language) }
                        Text(added(state.displayName))
                        Text(stringResource(R.string.share_import_offer))
                        TranscriptionLanguageField(language = language, onLanguageChange = { language = it })
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            CvPrimaryButton(stringResource(R.string.share_import_transcribe), { onLanguageChosen(state.displayName, state.modelId, language) })
                            CvSecondaryButton(stringResource(R.string.share_import_not_now), { onDecline(state.displayName) })
                        }
                    }
                    is State.Confirming -> {
                        var dontAsk by remember { mutableStateOf(false) }
                        val model = TranscriptionModel.fromId(state.modelId) ?: TranscriptionModel.DEFAULT
                        Text(stringResource(R.string.share_import_confirm, stringResource(TranscriptionLabels.titleOf(model))))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(checked = dontAsk, onCheckedChange = { dontAsk = it })
                            Text(stringResource(R.string.summary_requirements_dont_ask))
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            CvPrimaryButton(stringResource(R.string.share_import_transcribe), { onConfirm(state.displayName, state.language, dontAsk) })
                            CvSecondaryButton(stringResource(R.string.share_import_not_now), { onDecline(state.displayName) })
                        }
                    }
                    is State.Queued -> Ending(added(state.displayName), onClose, stringResource(R.string.share_import_queued))
                    is State.Kept -> Ending(added(state.displayName), onClose)
                }
            }
        }
    }
}

/** What the app lock shows until it is unlocked. */
@Composable
internal fun ShareImportLocked(onUnlock: () -> Unit) {
    CvScaffold(title = stringResource(R.string.share_import_title)) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(stringResource(R.string.share_import_locked))
            CvPrimaryButton(stringResource(R.string.share_import_unlock), onUnlock)
        }
    }
}

@Composable
private fun Ending(message: String, onClose: () -> Unit, detail: String? = null) {
    Text(message)
    detail?.let { Text(it) }
    CvPrimaryButton(stringResource(R.string.share_import_close), onClose)
}

@Composable
private fun added(displayName: String): String =
    stringResource(R.string.share_import_added, ImportedRecording.labelOf(displayName) ?: displayName)

private fun refusalOf(reason: SharedAudio.Reason): Int = when (reason) {
    SharedAudio.Reason.NOT_A_SHARE -> R.string.share_refused_not_a_share
    SharedAudio.Reason.NOTHING_SHARED -> R.string.share_refused_nothing_shared
    SharedAudio.Reason.NOT_SET_UP -> R.string.share_refused_not_set_up
}

private fun refusalOf(reason: AudioImport.Reason): Int = when (reason) {
    AudioImport.Reason.NO_FOLDER -> R.string.share_import_refused_no_folder
    AudioImport.Reason.NOT_AUDIO -> R.string.share_import_refused_not_audio
    AudioImport.Reason.EMPTY -> R.string.share_import_refused_empty
    AudioImport.Reason.COPY_FAILED -> R.string.share_import_refused_copy_failed
    AudioImport.Reason.UNDECODABLE -> R.string.share_import_refused_undecodable
}
