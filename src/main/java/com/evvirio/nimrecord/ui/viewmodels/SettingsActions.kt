package com.evvirio.nimrecord.ui.viewmodels

import android.net.Uri
import com.evvirio.nimrecord.data.AppPreferences
import com.evvirio.nimrecord.data.StorageTarget
import com.evvirio.nimrecord.data.SyncScheduleMode
import com.evvirio.nimrecord.data.TranscriptionMode
import com.evvirio.nimrecord.transcription.model.DownloadableModel

/** What the settings sections change: each write goes to AppPreferences and refreshes the screen. */
interface SettingsActions {
    val appVersion: String

    fun refreshSettings()

    var storageTarget: StorageTarget
    var isWriteMetadataFileEnabled: Boolean
    var isWriteTranscriptSidecarEnabled: Boolean
    var isHideRecordingsEnabled: Boolean
    var isRetentionLinked: Boolean
    var syncScheduleMode: SyncScheduleMode
    var syncDayOfWeek: Int
    var syncTimeHour: Int
    var syncTimeMinute: Int
    var minDurationSeconds: Int
    var retentionLocalDays: Int
    var retentionDriveDays: Int
    var retentionTimeHour: Int
    var retentionTimeMinute: Int
    var storageCapBytes: Long

    fun setCarrierRecording(enabled: Boolean)
    fun setAutoRecordIncoming(enabled: Boolean)
    fun setAutoRecordOutgoing(enabled: Boolean)
    fun setRecordFromAnswer(enabled: Boolean)
    fun setIgnoreAnonymousIncoming(enabled: Boolean)
    fun setIgnoreCrossCountryIncoming(enabled: Boolean)
    fun setIgnoreCrossCountryOutgoing(enabled: Boolean)
    fun setIgnoreContactsModeIncoming(mode: AppPreferences.IgnoreContactsMode)
    fun setIgnoreContactsModeOutgoing(mode: AppPreferences.IgnoreContactsMode)
    fun setFileNameTemplate(template: String)
    fun setAudioCodec(cliKey: String)
    fun setAudioBitRate(bitsPerSecond: Int)

    fun setThemeMode(mode: AppPreferences.ThemeMode)
    fun setAppLanguage(tag: String)
    fun setDynamicColorEnabled(enabled: Boolean)
    fun setShowToastsEnabled(enabled: Boolean)
    fun setVibrationEnabled(enabled: Boolean)
    fun setUpdateCheckEnabled(enabled: Boolean)
    fun setLoggingEnabled(enabled: Boolean)

    fun setTranscriptionMode(mode: TranscriptionMode)
    fun setTranscriptionHour(hour: Int)
    fun setTranscriptionMinute(minute: Int)
    fun setTranscriptionBatchLimit(limit: Int)
    fun setTranscriptionRequiresCharging(enabled: Boolean)
    fun setTranscriptionAskLanguage(enabled: Boolean)
    fun setTranscriptionConfirmBeforeRun(enabled: Boolean)
    fun setTranscriptionModelId(id: String)
    fun setTranscriptionLanguage(language: String?)

    fun downloadTranscriptionModel(model: DownloadableModel)
    fun cancelTranscriptionModelDownload(model: DownloadableModel)
    fun deleteTranscriptionModel(model: DownloadableModel)
    fun importModel(model: DownloadableModel, uri: Uri)
    fun cancelModelImport(model: DownloadableModel)
    fun backUpModel(model: DownloadableModel, uri: Uri)
    fun cancelModelBackup(model: DownloadableModel)
}
