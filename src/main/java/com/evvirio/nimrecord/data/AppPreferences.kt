package com.evvirio.nimrecord.data

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import com.evvirio.nimrecord.integrations.adb.UsbDefaultMode
import com.evvirio.nimrecord.transcription.TranscriptionEstimate
import com.evvirio.nimrecord.transcription.model.TranscriptionModel
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KClass
import kotlin.reflect.KProperty

/**
 * The app's settings, kept in one SharedPreferences file. Each key is the one that
 * SettingsGroups.settingKeysOf lists for export and import.
 */
class AppPreferences(context: Context) {

    val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    /** The type each declared setting is stored as (Boolean, Int, Long, String or Set), by key: what an import must match. */
    val storedKinds = mutableMapOf<String, KClass<*>>()

    enum class ThemeMode(val key: String) {
        SYSTEM("system"),
        LIGHT("light"),
        DARK("dark");

        companion object {
            fun fromKey(key: String?): ThemeMode = entries.firstOrNull { it.key == key } ?: DefaultsValue.THEME_MODE
        }
    }

    /** Which contacts the ignore rule looks at: none, only the selected ones, or all but the selected ones. */
    enum class IgnoreContactsMode(val key: String) {
        NONE("none"),
        ONLY_SELECTED("only_selected"),
        ALL_EXCEPT_SELECTED("all_except_selected");

        companion object {
            fun fromKey(key: String?): IgnoreContactsMode = entries.firstOrNull { it.key == key } ?: NONE
        }
    }

    object DefaultsValue {
        val THEME_MODE = ThemeMode.SYSTEM
        /** "auto": the model detects the spoken language. */
        const val TRANSCRIPTION_LANGUAGE = "auto"
    }

    // Recording
    var recordingState by enumPref("recording_state", RecordingState.ACTIVE) { v -> RecordingState.entries.firstOrNull { it.name == v } }
    var privilegedMode by keyedPref("privileged_mode", PrivilegedMode.STANDALONE, { it.key }, PrivilegedMode::fromKey)
    var isAdbPaired by boolPref("adb_paired", false)
    /** Where the phone's own adbd listens for the app's ADB client: this phone, at wireless debugging's port. */
    var adbHost by stringPref("adb_host", "localhost")
    var adbPort by intPref("adb_port", 5555)
    /** The TCP port offline recording arms adbd on, which answers the app without Wi-Fi. */
    var adbLoopbackPort by intPref("adb_loopback_port", 5555)
    /** The port adbd's pairing dialog listens on, as network discovery last found it. */
    var adbPairingPort by intPref("adb_pairing_port", 0)
    var isCarrierRecordingEnabled by boolPref("carrier_recording_enabled", true)
    var isVoipRecordingEnabled by boolPref("voip_recording_enabled", false)
    var isVoipAutoStartEnabled by boolPref("voip_auto_start", false)
    var isVoipApplyIgnoredContactsEnabled by boolPref("voip_apply_ignored_contacts", false)
    /** The calling apps whose calls are not recorded (the app picker's unticked apps). */
    var voipExcludedPackages by setPref("voip_excluded_packages")
    var isAutoRecordIncomingEnabled by boolPref("auto_record_incoming", true)
    var isAutoRecordOutgoingEnabled by boolPref("auto_record_outgoing", true)
    var isRecordFromAnswerEnabled by boolPref("record_from_answer", true)
    var isVibrationEnabled by boolPref("vibration_enabled", false)
    var minDurationSeconds by intPref("min_duration_seconds", 0)

    // Calls to skip
    var ignoreContactsModeIncoming by keyedPref("ignore_contacts_mode_incoming", IgnoreContactsMode.NONE, { it.key }, IgnoreContactsMode::fromKey)
    var ignoreContactsModeOutgoing by keyedPref("ignore_contacts_mode_outgoing", IgnoreContactsMode.NONE, { it.key }, IgnoreContactsMode::fromKey)
    var ignoredContactsIncoming by setPref("ignored_contacts_incoming")
    var ignoredContactsOutgoing by setPref("ignored_contacts_outgoing")
    var recordOnlyContactsIncoming by setPref("record_only_contacts_incoming")
    var recordOnlyContactsOutgoing by setPref("record_only_contacts_outgoing")
    var isIgnoreAnonymousIncomingEnabled by boolPref("ignore_anonymous_incoming", false)
    var isIgnoreCrossCountryIncomingEnabled by boolPref("ignore_cross_country_incoming", false)
    var isIgnoreCrossCountryOutgoingEnabled by boolPref("ignore_cross_country_outgoing", false)

    // Sound and names
    var audioCodec by stringPref("audio_codec", "aac")
    var audioBitRate by intPref("audio_bitrate", 128_000)
    var fileNameTemplate by stringPref("file_name_template", "{date}_{time}_{contact}")

    // Saving and sync
    var storageTarget by keyedPref("storage_target", StorageTarget.LOCAL, { it.key }, StorageTarget::fromKey)
    var recordingFolderUri by uriPref("recording_folder_uri")
    var driveFolderUri by uriPref("drive_folder_uri")
    var syncScheduleMode by keyedPref("sync_schedule_mode", SyncScheduleMode.IMMEDIATE, { it.key }, SyncScheduleMode::fromKey)
    var syncTimeHour by intPref("sync_time_hour", 3)
    var syncTimeMinute by intPref("sync_time_minute", 0)
    var syncDayOfWeek by intPref("sync_day_of_week", java.util.Calendar.SUNDAY)
    var isHideRecordingsEnabled by boolPref("hide_recordings", false)
    var nomediaCreatedByUs by boolPref("nomedia_created_by_us", false)
    var isWriteMetadataFileEnabled by boolPref("write_metadata_file", false)
    var isWriteTranscriptSidecarEnabled by boolPref("write_transcript_sidecar", false)

    // Cleaning up
    var isRetentionLinked by boolPref("retention_linked", true)
    var retentionLocalDays by intPref("retention_local_days", 0)
    var retentionDriveDays by intPref("retention_drive_days", 0)
    var retentionTimeHour by intPref("retention_time_hour", 4)
    var retentionTimeMinute by intPref("retention_time_minute", 0)
    var storageCapBytes by longPref("storage_cap_bytes", 0L)
    var isKeepOriginalsAfterMerge by boolPref("keep_originals_after_merge", false)

    // Connection
    var isHandoffPersistEnabled by boolPref("handoff_persist", false)
    var isOfflineRecordingEnabled by boolPref("offline_recording", false)
    var isWirelessDebuggingEnforced by boolPref("wd_enforced", false)
    var isWifiNetworkAutoApproveEnabled by boolPref("wd_auto_approve_network", false)
    /** The phone's USB default mode as the shell last read or set it. */
    var usbDefaultMode by enumPref("usb_default_mode", UsbDefaultMode.UNKNOWN) { v -> UsbDefaultMode.entries.firstOrNull { it.name == v } }

    // Transcription
    var transcriptionModelId by stringPref("transcription_model_id", "")
    var transcriptionLanguage by nullableStringPref("transcription_language")
    var transcriptionAskLanguage by boolPref("transcription_ask_language", false)
    var transcriptionMode by keyedPref("transcription_mode", TranscriptionMode.MANUAL, { it.key }, TranscriptionMode::fromKey)
    var transcriptionHour by intPref("transcription_hour", 2)
    var transcriptionMinute by intPref("transcription_minute", 0)
    var transcriptionRequiresCharging by boolPref("transcription_requires_charging", true)
    var transcriptionBatchLimit by intPref("transcription_batch_limit", 10)
    var transcriptionConfirmBeforeRun by boolPref("transcription_confirm_before_run", false)
    var summaryLanguage by nullableStringPref("summary_language")
    var summaryConfirmRequirements by boolPref("summary_confirm_requirements", true)
    /** The model host's base address; a model downloads from here plus its file name. */
    var modelDownloadBaseUrl by stringPref("model_download_base_url", "")

    // App
    var themeMode by keyedPref("theme_mode", DefaultsValue.THEME_MODE, { it.key }, ThemeMode::fromKey)
    var isDynamicColorEnabled by boolPref("dynamic_color", true)
    var isShowToastsEnabled by boolPref("show_toasts", true)
    var isUpdateCheckEnabled by boolPref("update_check_enabled", true)
    var availableUpdateTag by nullableStringPref("available_update_tag")
    var isAppLockEnabled by boolPref("app_lock_enabled", false)
    var isAllowScreenshots by boolPref("allow_screenshots", true)
    var isClassicSettingsScreen by boolPref("classic_settings_screen", false)

    // Help and about
    var isLoggingEnabled by boolPref("logging_enabled", false)
    /** Set once the setup wizard's Finish is tapped; the start then goes past the wizard. */
    var isWizardFinished by boolPref("wizard_finished", false)

    /** What a run of [model] has cost on this phone (learned after each run); the defaults before any. */
    fun getRunCost(model: TranscriptionModel): TranscriptionEstimate.RunCost = TranscriptionEstimate.RunCost(
        prefs.getLong("run_cost_load_ms_${model.id}", DEFAULT_LOAD_MS),
        prefs.getFloat("run_cost_rtf_${model.id}", TranscriptionEstimate.DEFAULT_RTF.toFloat()).toDouble(),
    )

    fun setRunCost(model: TranscriptionModel, cost: TranscriptionEstimate.RunCost) = prefs.edit()
        .putLong("run_cost_load_ms_${model.id}", cost.loadMs).putFloat("run_cost_rtf_${model.id}", cost.rtf.toFloat()).apply()

    private fun boolPref(key: String, default: Boolean) =
        pref(key, Boolean::class, { getBoolean(key, default) }) { putBoolean(key, it) }

    private fun intPref(key: String, default: Int) = pref(key, Int::class, { getInt(key, default) }) { putInt(key, it) }

    private fun longPref(key: String, default: Long) = pref(key, Long::class, { getLong(key, default) }) { putLong(key, it) }

    private fun stringPref(key: String, default: String) =
        pref(key, String::class, { getString(key, null) ?: default }) { putString(key, it) }

    private fun nullableStringPref(key: String) = pref(key, String::class, { getString(key, null) }) { putString(key, it) }

    private fun setPref(key: String) =
        pref(key, Set::class, { getStringSet(key, null)?.toSet() ?: emptySet() }) { putStringSet(key, it) }

    private fun uriPref(key: String) =
        pref(key, String::class, { getString(key, null)?.let(Uri::parse) }) { putString(key, it?.toString()) }

    private fun <T> keyedPref(key: String, default: T, toKey: (T) -> String, fromKey: (String?) -> T) =
        pref(key, String::class, { getString(key, null)?.let(fromKey) ?: default }) { putString(key, toKey(it)) }

    private fun <T : Enum<T>> enumPref(key: String, default: T, byName: (String?) -> T?) =
        pref(key, String::class, { byName(getString(key, null)) ?: default }) { putString(key, it.name) }

    private fun <T> pref(
        key: String, kind: KClass<*>, read: SharedPreferences.() -> T, write: SharedPreferences.Editor.(T) -> Unit,
    ): ReadWriteProperty<AppPreferences, T> {
        storedKinds[key] = kind
        return object : ReadWriteProperty<AppPreferences, T> {
            override fun getValue(thisRef: AppPreferences, property: KProperty<*>): T = prefs.read()
            override fun setValue(thisRef: AppPreferences, property: KProperty<*>, value: T) =
                prefs.edit().apply { write(value) }.apply()
        }
    }

    companion object {
        const val FILE_NAME = "nimrecord_settings"
        /** A model's load cost before any run has measured it. */
        private const val DEFAULT_LOAD_MS = 2_000L
    }
}
