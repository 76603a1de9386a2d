/*
 * Maps settings groups to the tabs that show them, and lists the row names and stored setting keys
 * for each group. A caller picks a scope, either directly or from a top-level home section through
 * scopeFor, then calls forScope to get that scope's groups. For each group it calls rowsOf and
 * settingKeysOf. All three lookups are fixed tables with no state, so they can be called in any
 * order.
 */
package com.evvirio.nimrecord.ui.screens

import com.evvirio.nimrecord.ui.navigation.HomeSection

/**
 * The static "which groups + rows + setting keys belong to each tab" table.
 */
object SettingsGroups {

    /**
     * List order is the order forScope hands back for the matching scope. The same list instances
     * are reused in building ALL.
     */
    private val RECORDINGS = listOf(
        SettingsGroup.CALLS_TO_RECORD,
        SettingsGroup.CALLS_TO_SKIP,
        SettingsGroup.SOUND_AND_NAMES,
        SettingsGroup.SAVE_AND_SYNC,
        SettingsGroup.CLEANING_UP,
        SettingsGroup.CONNECTION,
    )
    private val TRANSCRIPTS = listOf(
        SettingsGroup.MODEL_AND_LANGUAGE,
        SettingsGroup.WHEN_TO_TRANSCRIBE,
    )
    private val SUMMARIES = listOf(SettingsGroup.SUMMARIES)
    /**
     * Concatenating the three scope lists before APP and HELP_AND_ABOUT yields 6 + 2 + 1 + 2 = 11
     * groups, each listed once. APP and HELP_AND_ABOUT belong to no narrower scope, so they appear
     * only under ALL.
     */
    private val ALL: List<SettingsGroup> = RECORDINGS + TRANSCRIPTS + SUMMARIES + listOf(
        SettingsGroup.APP,
        SettingsGroup.HELP_AND_ABOUT,
    )

    /**
     * Each branch returns one of the shared private lists. Because the when is used as an
     * expression, it must cover every SettingsScope value, so a new scope fails to compile until
     * it gets a branch here.
     */
    fun forScope(scope: SettingsScope): List<SettingsGroup> = when (scope) {
        SettingsScope.RECORDINGS -> RECORDINGS
        SettingsScope.TRANSCRIPTS -> TRANSCRIPTS
        SettingsScope.SUMMARIES -> SUMMARIES
        SettingsScope.ALL -> ALL
    }

    /** The [SettingsScope] for a given top-level [HomeSection]. */
    fun scopeFor(section: HomeSection): SettingsScope = when (section) {
        // The hub section maps to ALL, so it is the only place that reaches the APP and
        // HELP_AND_ABOUT groups.
        HomeSection.Hub -> SettingsScope.ALL
        HomeSection.Recordings -> SettingsScope.RECORDINGS
        HomeSection.Transcripts -> SettingsScope.TRANSCRIPTS
        HomeSection.Summaries -> SettingsScope.SUMMARIES
    }

    /**
     * The names of the rows belonging to a [SettingsGroup] tile.
     */
    fun rowsOf(group: SettingsGroup): List<String> = when (group) {
        // These are plain strings, so nothing here checks them against real row names, and a
        // misspelled name still compiles.
        SettingsGroup.CALLS_TO_RECORD -> listOf(
            "CarrierRecordingRow", "VoipRecordingSwitch", "VoipAppPicker",
            "AutoRecordIncomingRow", "AutoRecordOutgoingRow", "RecordFromAnswerRow",
            "VoipAutoStartRow", "VibrationRow",
        )
        SettingsGroup.CALLS_TO_SKIP -> listOf(
            "IgnoreContactsIncomingRow", "IgnoreContactsOutgoingRow", "IgnoreAnonymousIncomingRow",
            "IgnoreCrossCountryIncomingRow", "IgnoreCrossCountryOutgoingRow",
            "VoipIgnoreContactsRow", "MinDurationRow",
        )
        SettingsGroup.SOUND_AND_NAMES -> listOf("AudioSection", "FileNameTemplateRow")
        SettingsGroup.SAVE_AND_SYNC -> listOf(
            "StorageTargetRow", "RecordingFolderRow", "DriveFolderRow", "UploadScheduleSubSection",
            "HideRecordingsRow", "MetadataFileRow", "TranscriptSidecarRow",
        )
        SettingsGroup.CLEANING_UP -> listOf("RetentionPolicyRows", "MergeSubSection")
        SettingsGroup.CONNECTION -> listOf("ConnectionRows")
        SettingsGroup.MODEL_AND_LANGUAGE -> listOf(
            "TranscriptionModelChoiceRow", "TranscriptionModelDownloadRows", "TranscriptionLanguageRows",
        )
        SettingsGroup.WHEN_TO_TRANSCRIBE -> listOf(
            "TranscriptionScheduleRows", "TranscriptionConfirmRow", "TranscriptionModeNote",
        )
        SettingsGroup.SUMMARIES -> listOf("SummarySettingsRows")
        SettingsGroup.APP -> listOf("AppearanceRows", "PrivacySubSection", "UpdatesSubSection", "ExportImportRow")
        SettingsGroup.HELP_AND_ABOUT -> listOf("BugReportSection", "AboutSection")
    }

    /**
     * The setting keys belonging to each group.
     */
    fun settingKeysOf(group: SettingsGroup): List<String> = when (group) {
        // This table is independent of rowsOf, and lengths differ between the two.
        // CALLS_TO_RECORD, for example, has 8 row names but 9 keys, so a row cannot be paired with
        // a key by list position.
        SettingsGroup.CALLS_TO_RECORD -> listOf(
            "carrier_recording_enabled", "voip_recording_enabled", "voip_recording",
            "voip_excluded_packages", "auto_record_incoming", "auto_record_outgoing",
            "record_from_answer", "voip_auto_start", "vibration_enabled",
        )
        SettingsGroup.CALLS_TO_SKIP -> listOf(
            "ignore_contacts_mode_incoming", "ignore_contacts_mode_outgoing", "ignored_contacts_incoming",
            "ignored_contacts_outgoing", "record_only_contacts_incoming", "record_only_contacts_outgoing",
            "ignore_anonymous_incoming", "ignore_cross_country_incoming", "ignore_cross_country_outgoing",
            "voip_apply_ignored_contacts", "min_duration_seconds",
        )
        SettingsGroup.SOUND_AND_NAMES -> listOf("audio_source", "audio_codec", "audio_bitrate", "file_name_template")
        // The upload schedule is stored as separate mode, hour, minute and day-of-week keys, all
        // under SAVE_AND_SYNC.
        SettingsGroup.SAVE_AND_SYNC -> listOf(
            "storage_target", "recording_folder_uri", "drive_folder_uri", "sync_schedule_mode",
            "sync_time_hour", "sync_time_minute", "sync_day_of_week", "hide_recordings",
            "write_metadata_file", "write_transcript_sidecar",
        )
        SettingsGroup.CLEANING_UP -> listOf(
            "retention_linked", "retention_local_days", "retention_drive_days", "retention_time_hour",
            "retention_time_minute", "storage_cap_bytes", "keep_originals_after_merge",
        )
        SettingsGroup.CONNECTION -> listOf("handoff_persist", "offline_recording", "wd_enforced", "wd_auto_approve_network")
        SettingsGroup.MODEL_AND_LANGUAGE -> listOf("transcription_model_id", "transcription_language", "transcription_ask_language")
        // Scheduling keys for transcription belong to WHEN_TO_TRANSCRIBE, while the model and
        // language keys sit in MODEL_AND_LANGUAGE, matching the split in TRANSCRIPTS.
        SettingsGroup.WHEN_TO_TRANSCRIBE -> listOf(
            "transcription_mode", "transcription_hour", "transcription_minute",
            "transcription_requires_charging", "transcription_batch_limit", "transcription_confirm_before_run",
        )
        // SUMMARIES names both a scope and its only group, so forScope(SUMMARIES) returns a
        // one-element list whose group holds a single key.
        SettingsGroup.SUMMARIES -> listOf("summary_confirm_requirements")
        SettingsGroup.APP -> listOf("theme_mode", "dynamic_color", "show_toasts", "update_check_enabled")
        // This group lists two rows in rowsOf but only one setting key here.
        SettingsGroup.HELP_AND_ABOUT -> listOf("logging_enabled")
    }
}
