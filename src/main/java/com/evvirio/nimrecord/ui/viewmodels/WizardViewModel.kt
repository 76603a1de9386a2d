package com.evvirio.nimrecord.ui.viewmodels

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import com.evvirio.nimrecord.data.AppPreferences
import com.evvirio.nimrecord.data.StorageTarget
import com.evvirio.nimrecord.data.SyncScheduleMode
import com.evvirio.nimrecord.transcription.TranscriptionScheduler
import com.evvirio.nimrecord.transcription.model.DownloadableModel
import com.evvirio.nimrecord.transcription.model.ModelDownloadWorker
import com.evvirio.nimrecord.transcription.model.ModelRepository
import com.evvirio.nimrecord.transcription.model.ModelTransferWorker
import com.evvirio.nimrecord.utils.AppLogger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The setup wizard's state: each setter stores the choice and bumps [updateTrigger] so the steps re-read it. */
class WizardViewModel(application: Application) : AndroidViewModel(application) {

    val preferences = AppPreferences(application)

    private val _updateTrigger = MutableStateFlow(0)
    val updateTrigger: StateFlow<Int> = _updateTrigger.asStateFlow()

    private fun changed(store: AppPreferences.() -> Unit) {
        preferences.store()
        _updateTrigger.value++
    }

    fun setRecordingFolderUri(uri: Uri) = changed { recordingFolderUri = uri }

    fun setDriveFolderUri(uri: Uri) = changed { driveFolderUri = uri }

    fun setStorageTarget(target: StorageTarget) = changed { storageTarget = target }

    fun setSyncScheduleMode(mode: SyncScheduleMode) = changed { syncScheduleMode = mode }

    fun setSyncTimeHour(hour: Int) = changed { syncTimeHour = hour }

    fun setSyncTimeMinute(minute: Int) = changed { syncTimeMinute = minute }

    fun setSyncDayOfWeek(day: Int) = changed { syncDayOfWeek = day }

    fun setCarrierRecording(enabled: Boolean) = changed { isCarrierRecordingEnabled = enabled }

    fun setAutoRecordIncoming(enabled: Boolean) = changed { isAutoRecordIncomingEnabled = enabled }

    fun setAutoRecordOutgoing(enabled: Boolean) = changed { isAutoRecordOutgoingEnabled = enabled }

    fun setAudioCodec(codec: String) = changed { audioCodec = codec }

    fun setAudioBitRate(rate: Int) = changed { audioBitRate = rate }

    fun setFileNameTemplate(template: String) = changed { fileNameTemplate = template }

    fun downloadModel(model: DownloadableModel) {
        ModelDownloadWorker.enqueue(getApplication(), model)
        _updateTrigger.value++
    }

    fun cancelModelDownload(model: DownloadableModel) {
        ModelDownloadWorker.cancel(getApplication(), model)
        _updateTrigger.value++
    }

    fun deleteModel(model: DownloadableModel) {
        ModelRepository.delete(getApplication(), model)
        _updateTrigger.value++
    }

    /** Keeps read access to [uri] past this process, so the import worker can read it; the worker releases it. */
    fun importModel(model: DownloadableModel, uri: Uri) {
        val app = getApplication<Application>()
        runCatching {
            app.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }.onFailure { AppLogger.w(TAG, "No persistable grant for the model file: ${it.message}") }
        ModelTransferWorker.enqueueImport(app, model, uri)
        _updateTrigger.value++
    }

    fun cancelModelImport(model: DownloadableModel) {
        ModelTransferWorker.cancelImport(getApplication(), model)
        _updateTrigger.value++
    }

    /** Marks the wizard done and puts the chosen transcription mode into effect. */
    fun finish() {
        preferences.isWizardFinished = true
        TranscriptionScheduler.apply(getApplication())
        AppLogger.i(TAG, "Setup wizard finished")
    }

    private companion object {
        const val TAG = "CV:Wizard"
    }
}
