package com.evvirio.nimrecord.ui.viewmodels

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.evvirio.nimrecord.data.AppPreferences
import com.evvirio.nimrecord.data.StorageTarget
import com.evvirio.nimrecord.data.SyncScheduleMode
import com.evvirio.nimrecord.data.TranscriptionMode
import com.evvirio.nimrecord.transcription.TranscriptionScheduler
import com.evvirio.nimrecord.data.recordings.DriveCatalogRepair
import com.evvirio.nimrecord.system.storage.HideRecordings
import com.evvirio.nimrecord.system.storage.RetentionScheduler
import com.evvirio.nimrecord.system.storage.SyncScheduler
import com.evvirio.nimrecord.transcription.model.DownloadableModel
import com.evvirio.nimrecord.transcription.model.ModelDownloadWorker
import com.evvirio.nimrecord.transcription.model.ModelRepository
import com.evvirio.nimrecord.transcription.model.ModelTransferWorker
import com.evvirio.nimrecord.ui.screens.SettingsGroup
import com.evvirio.nimrecord.ui.screens.SettingsGroups
import com.evvirio.nimrecord.utils.AppLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import kotlin.reflect.KClass
import kotlin.reflect.KMutableProperty0

/** The settings screen's state: the preferences, a trigger that re-reads them, and every action of its sections. */
class SettingsViewModel(application: Application) : AndroidViewModel(application), SettingsActions {
    val appContext: Context = application.applicationContext
    val preferences = AppPreferences(appContext)

    private val _updateTrigger = MutableStateFlow(0)
    val updateTrigger: StateFlow<Int> = _updateTrigger.asStateFlow()

    override val appVersion: String =
        runCatching { appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName }.getOrNull() ?: "?"

    fun refresh() {
        _updateTrigger.value++
    }

    override fun refreshSettings() = refresh()

    /** A new Drive folder: catalogued copies in the old one are re-pointed or forgotten, and the sync follows it. */
    fun setDriveFolderUri(uri: Uri) {
        write(preferences::driveFolderUri, uri)
        SyncScheduler.apply(appContext)
        viewModelScope.launch { DriveCatalogRepair.reconcile(appContext) }
    }

    override fun setLoggingEnabled(enabled: Boolean) {
        write(preferences::isLoggingEnabled, enabled)
        viewModelScope.launch(Dispatchers.IO, block = SettingsViewModelSetLoggingEnabledClosure(enabled, this))
    }

    /** The settings of every group as one JSON object; contact sets become arrays. */
    fun exportSettingsJson(): String {
        val stored = preferences.prefs.all
        val json = JSONObject()
        for (key in settingKeys()) {
            when (val value = stored[key] ?: continue) {
                is Set<*> -> json.put(key, JSONArray(value.map { it.toString() }.sorted()))
                else -> json.put(key, value)
            }
        }
        return json.toString(2)
    }

    /**
     * Applies the known keys of [json]; the number applied, or -1 when the file is not a settings
     * object or a value has the wrong type (then nothing is applied).
     */
    fun importSettings(json: String): Int {
        val editor = preferences.prefs.edit()
        var applied = 0
        try {
            val source = JSONObject(json)
            val stored = preferences.prefs.all
            for (key in settingKeys()) {
                if (!source.has(key)) continue
                val value = source.get(key)
                val kind = preferences.storedKinds[key] ?: stored[key]?.let { if (it is Set<*>) Set::class else it::class }
                if (!sameKind(kind, value)) return -1
                when (value) {
                    is Boolean -> editor.putBoolean(key, value)
                    is String -> editor.putString(key, value)
                    is JSONArray -> editor.putStringSet(key, (0 until value.length()).map { value.getString(it) }.toSet())
                    is Number ->
                        if (kind == Long::class) editor.putLong(key, value.toLong())
                        else editor.putInt(key, value.toInt())
                    else -> return -1
                }
                applied++
            }
        } catch (e: Exception) {
            AppLogger.w(TAG, "Settings import refused: ${e.message}")
            return -1
        }
        editor.apply()
        AppLogger.i(TAG, "Imported $applied settings")
        // In force as the rows put them: the schedules, then the system log's size (its action re-reads the settings).
        RetentionScheduler.apply(appContext)
        SyncScheduler.apply(appContext)
        TranscriptionScheduler.apply(appContext)
        setLoggingEnabled(preferences.isLoggingEnabled)
        return applied
    }

    /** Whether [value] from a file fits [kind], the type its setting is stored as (anything fits a key neither declared nor stored). */
    private fun sameKind(kind: KClass<*>?, value: Any): Boolean = when (kind) {
        null -> true
        Boolean::class -> value is Boolean
        String::class -> value is String
        Set::class -> value is JSONArray
        else -> value is Number
    }

    private fun settingKeys(): List<String> = SettingsGroup.entries.flatMap { SettingsGroups.settingKeysOf(it) }

    private fun <T> write(property: KMutableProperty0<T>, value: T) {
        property.set(value)
        refresh()
    }

    override var storageTarget: StorageTarget
        get() = preferences.storageTarget
        set(value) = write(preferences::storageTarget, value).also { SyncScheduler.apply(appContext) }
    override var isWriteMetadataFileEnabled: Boolean
        get() = preferences.isWriteMetadataFileEnabled
        set(value) = write(preferences::isWriteMetadataFileEnabled, value)
    override var isWriteTranscriptSidecarEnabled: Boolean
        get() = preferences.isWriteTranscriptSidecarEnabled
        set(value) = write(preferences::isWriteTranscriptSidecarEnabled, value)
    override var isHideRecordingsEnabled: Boolean
        get() = preferences.isHideRecordingsEnabled
        set(value) = write(preferences::isHideRecordingsEnabled, value).also { HideRecordings.applyAsync(appContext) }
    override var isRetentionLinked: Boolean
        get() = preferences.isRetentionLinked
        set(value) = write(preferences::isRetentionLinked, value)
    override var syncScheduleMode: SyncScheduleMode
        get() = preferences.syncScheduleMode
        set(value) = write(preferences::syncScheduleMode, value).also { SyncScheduler.apply(appContext) }
    override var syncDayOfWeek: Int
        get() = preferences.syncDayOfWeek
        set(value) = write(preferences::syncDayOfWeek, value).also { SyncScheduler.apply(appContext) }
    override var syncTimeHour: Int
        get() = preferences.syncTimeHour
        set(value) = write(preferences::syncTimeHour, value).also { SyncScheduler.apply(appContext) }
    override var syncTimeMinute: Int
        get() = preferences.syncTimeMinute
        set(value) = write(preferences::syncTimeMinute, value).also { SyncScheduler.apply(appContext) }
    override var minDurationSeconds: Int
        get() = preferences.minDurationSeconds
        set(value) = write(preferences::minDurationSeconds, value)
    override var retentionLocalDays: Int
        get() = preferences.retentionLocalDays
        set(value) = write(preferences::retentionLocalDays, value).also { RetentionScheduler.apply(appContext) }
    override var retentionDriveDays: Int
        get() = preferences.retentionDriveDays
        set(value) = write(preferences::retentionDriveDays, value).also { RetentionScheduler.apply(appContext) }
    override var retentionTimeHour: Int
        get() = preferences.retentionTimeHour
        set(value) = write(preferences::retentionTimeHour, value).also { RetentionScheduler.apply(appContext) }
    override var retentionTimeMinute: Int
        get() = preferences.retentionTimeMinute
        set(value) = write(preferences::retentionTimeMinute, value).also { RetentionScheduler.apply(appContext) }
    override var storageCapBytes: Long
        get() = preferences.storageCapBytes
        set(value) = write(preferences::storageCapBytes, value).also { RetentionScheduler.apply(appContext) }

    override fun setCarrierRecording(enabled: Boolean) = write(preferences::isCarrierRecordingEnabled, enabled)
    override fun setAutoRecordIncoming(enabled: Boolean) = write(preferences::isAutoRecordIncomingEnabled, enabled)
    override fun setAutoRecordOutgoing(enabled: Boolean) = write(preferences::isAutoRecordOutgoingEnabled, enabled)
    override fun setRecordFromAnswer(enabled: Boolean) = write(preferences::isRecordFromAnswerEnabled, enabled)
    override fun setIgnoreAnonymousIncoming(enabled: Boolean) = write(preferences::isIgnoreAnonymousIncomingEnabled, enabled)
    override fun setIgnoreCrossCountryIncoming(enabled: Boolean) = write(preferences::isIgnoreCrossCountryIncomingEnabled, enabled)
    override fun setIgnoreCrossCountryOutgoing(enabled: Boolean) = write(preferences::isIgnoreCrossCountryOutgoingEnabled, enabled)
    override fun setIgnoreContactsModeIncoming(mode: AppPreferences.IgnoreContactsMode) = write(preferences::ignoreContactsModeIncoming, mode)
    override fun setIgnoreContactsModeOutgoing(mode: AppPreferences.IgnoreContactsMode) = write(preferences::ignoreContactsModeOutgoing, mode)
    override fun setFileNameTemplate(template: String) = write(preferences::fileNameTemplate, template)
    override fun setAudioCodec(cliKey: String) = write(preferences::audioCodec, cliKey)
    override fun setAudioBitRate(bitsPerSecond: Int) = write(preferences::audioBitRate, bitsPerSecond)

    override fun setThemeMode(mode: AppPreferences.ThemeMode) = write(preferences::themeMode, mode)

    /** An empty [tag] follows the system language. */
    override fun setAppLanguage(tag: String) {
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(tag))
        refresh()
    }

    override fun setDynamicColorEnabled(enabled: Boolean) = write(preferences::isDynamicColorEnabled, enabled)
    override fun setShowToastsEnabled(enabled: Boolean) = write(preferences::isShowToastsEnabled, enabled)
    override fun setVibrationEnabled(enabled: Boolean) = write(preferences::isVibrationEnabled, enabled)
    override fun setUpdateCheckEnabled(enabled: Boolean) = write(preferences::isUpdateCheckEnabled, enabled)

    override fun setTranscriptionMode(mode: TranscriptionMode) = write(preferences::transcriptionMode, mode).also { TranscriptionScheduler.apply(appContext) }
    override fun setTranscriptionHour(hour: Int) = write(preferences::transcriptionHour, hour).also { TranscriptionScheduler.apply(appContext) }
    override fun setTranscriptionMinute(minute: Int) = write(preferences::transcriptionMinute, minute).also { TranscriptionScheduler.apply(appContext) }
    override fun setTranscriptionBatchLimit(limit: Int) = write(preferences::transcriptionBatchLimit, limit)
    override fun setTranscriptionRequiresCharging(enabled: Boolean) = write(preferences::transcriptionRequiresCharging, enabled).also { TranscriptionScheduler.apply(appContext) }
    override fun setTranscriptionAskLanguage(enabled: Boolean) = write(preferences::transcriptionAskLanguage, enabled)
    override fun setTranscriptionConfirmBeforeRun(enabled: Boolean) = write(preferences::transcriptionConfirmBeforeRun, enabled)
    override fun setTranscriptionModelId(id: String) = write(preferences::transcriptionModelId, id)
    override fun setTranscriptionLanguage(language: String?) = write(preferences::transcriptionLanguage, language)

    override fun downloadTranscriptionModel(model: DownloadableModel) = ModelDownloadWorker.enqueue(appContext, model)
    override fun cancelTranscriptionModelDownload(model: DownloadableModel) = ModelDownloadWorker.cancel(appContext, model)

    override fun deleteTranscriptionModel(model: DownloadableModel) {
        ModelRepository.delete(appContext, model)
        refresh()
    }

    override fun importModel(model: DownloadableModel, uri: Uri) = ModelTransferWorker.enqueueImport(appContext, model, uri)
    override fun cancelModelImport(model: DownloadableModel) = ModelTransferWorker.cancelImport(appContext, model)
    override fun backUpModel(model: DownloadableModel, uri: Uri) = ModelTransferWorker.enqueueBackup(appContext, model, uri)
    override fun cancelModelBackup(model: DownloadableModel) = ModelTransferWorker.cancelBackup(appContext, model)

    private companion object {
        const val TAG = "CV:Settings"
    }
}
