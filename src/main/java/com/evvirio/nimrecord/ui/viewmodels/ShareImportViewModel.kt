package com.evvirio.nimrecord.ui.viewmodels

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.evvirio.nimrecord.data.AppPreferences
import com.evvirio.nimrecord.data.recordings.AudioImport
import com.evvirio.nimrecord.data.recordings.ImportFollowUp
import com.evvirio.nimrecord.data.recordings.ImportedRecording
import com.evvirio.nimrecord.data.recordings.SharedAudio
import com.evvirio.nimrecord.data.recordings.importAudioFile
import com.evvirio.nimrecord.onboarding.OnboardingStatus
import com.evvirio.nimrecord.system.storage.SafHelper
import com.evvirio.nimrecord.transcription.model.TranscriptionModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Takes an audio file shared from another app into the library, then offers to transcribe it. */
class ShareImportViewModel(application: Application) : AndroidViewModel(application) {

    /** Where the share stands; the screen shows one state at a time. */
    sealed interface State {
        /** Reading the share. */
        data object Starting : State

        data class ShareRefused(val reason: SharedAudio.Reason) : State

        /** Asking whether the file is a call or other audio. */
        data class Deciding(val displayName: String, val sizeBytes: Long) : State

        data object Importing : State

        data class ImportRefused(val reason: AudioImport.Reason) : State

        data class TooLong(val displayName: String, val minutes: Int) : State

        data class NoModel(val displayName: String) : State

        /** Imported: offers the transcription in [language] (null: detected). */
        data class AskingLanguage(val displayName: String, val modelId: String, val language: String?) : State

        data class Confirming(val displayName: String, val modelId: String, val language: String?) : State

        data class Queued(val displayName: String) : State

        /** Imported, without a transcription. */
        data class Kept(val displayName: String) : State
    }

    internal val _state = MutableStateFlow<State>(State.Starting)
    val state: StateFlow<State> = _state.asStateFlow()

    /** The shared file, once the share is accepted. */
    internal var source: Uri? = null

    private var kind = ImportedRecording.Kind.AUDIO

    fun begin(action: String?, source: Uri?) {
        if (_state.value != State.Starting) return
        viewModelScope.launch(block = ShareImportViewModelBeginClosure(action, source, this))
    }

    fun choose(kind: ImportedRecording.Kind) {
        val shared = source ?: return
        this.kind = kind
        _state.value = State.Importing
        viewModelScope.launch {
            val app = getApplication<Application>()
            val outcome = withContext(Dispatchers.IO) { importAudioFile(app, shared, System.currentTimeMillis(), kind) }
            when (outcome) {
                is AudioImport.Outcome.Refused -> _state.value = State.ImportRefused(outcome.reason)
                is AudioImport.Outcome.Imported -> afterImport(outcome.displayName, outcome.durationMs)
            }
        }
    }

    private suspend fun afterImport(displayName: String, durationMs: Long) {
        val app = getApplication<Application>()
        val isModelInstalled = withContext(Dispatchers.IO, ShareImportViewModelAfterImportIsModelInstalledClosure(app, this))
        _state.value = when (val step = ImportFollowUp.after(durationMs, isModelInstalled)) {
            is ImportFollowUp.Step.TooLong -> State.TooLong(displayName, step.minutes)
            ImportFollowUp.Step.NoModel -> State.NoModel(displayName)
            ImportFollowUp.Step.AskLanguage ->
                State.AskingLanguage(displayName, modelOf(app).id, AppPreferences(app).transcriptionLanguage)
        }
    }

    fun languageChosen(displayName: String, modelId: String, language: String?) {
        if (AppPreferences(getApplication()).transcriptionConfirmBeforeRun) {
            _state.value = State.Confirming(displayName, modelId, language)
        } else {
            confirmed(displayName, language, false)
        }
    }

    /** Queues the transcription; [dontAskAgain] stops the confirmation before each one. */
    fun confirmed(displayName: String, language: String?, dontAskAgain: Boolean) {
        val app = getApplication<Application>()
        if (dontAskAgain) AppPreferences(app).transcriptionConfirmBeforeRun = false
        val lang = language ?: AppPreferences.DefaultsValue.TRANSCRIPTION_LANGUAGE
        viewModelScope.launch(block = ShareImportViewModelConfirmedClosure(app, displayName, lang, kind))
        _state.value = State.Queued(displayName)
    }

    fun transcriptionDeclined(displayName: String) {
        _state.value = State.Kept(displayName)
    }

    /** Onboarding done, the wizard finished and the recording folder still there. */
    internal fun isAppSetUp(context: Application): Boolean {
        val prefs = AppPreferences(context)
        val folder = prefs.recordingFolderUri ?: return false
        return OnboardingStatus.check(context).isComplete() && prefs.isWizardFinished &&
            SafHelper.isFolderValid(context, folder)
    }

    /** The model transcriptions run with. */
    internal fun modelOf(context: Application): TranscriptionModel =
        TranscriptionModel.fromId(AppPreferences(context).transcriptionModelId) ?: TranscriptionModel.DEFAULT
}
