/*
 * Builds the one-line summaries shown on settings group headers and the notes shown inside groups.
 * groupSummaryText dispatches on the group, and most branches hand off to a private helper.
 * Preference values are read inside remember blocks keyed on updateTrigger, so the caller bumps
 * that counter to make the summaries re-read settings. Values that do not live in preferences,
 * such as model installation or USB debugging state, are also keyed on expanded. Mode-dependent
 * switches go through capabilityAvailable so that the current mode decides what counts.
 */
package com.evvirio.nimrecord.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.evvirio.nimrecord.R
import com.evvirio.nimrecord.data.AppPreferences
import com.evvirio.nimrecord.data.ModeCapability
import com.evvirio.nimrecord.data.RetentionPeriod
import com.evvirio.nimrecord.data.StorageTarget
import com.evvirio.nimrecord.data.SyncScheduleMode
import com.evvirio.nimrecord.integrations.adb.AdbShell
import com.evvirio.nimrecord.integrations.scrcpy.ScrcpyAudioCodec
import com.evvirio.nimrecord.summary.SummaryModel
import com.evvirio.nimrecord.transcription.model.ModelRepository
import com.evvirio.nimrecord.transcription.model.TranscriptionModel
import com.evvirio.nimrecord.ui.common.SyncScheduleLabels
import com.evvirio.nimrecord.ui.common.TranscriptionLabels
import com.evvirio.nimrecord.ui.viewmodels.SettingsActions

/**
 * The bit rate preference is in bits per second and is divided with integer division, so 128000
 * shows as 128 and 96500 shows as 96.
 */
private const val BITS_PER_KILOBIT = 1_000

/**
 * This is a binary gigabyte (2^30 bytes), and the division truncates, so a cap of 1.5 GiB shows as
 * 1.
 */
private const val BYTES_PER_GIGABYTE = 1_073_741_824L

/**
 * One-line value shown on a group header row, so the user can see roughly what is configured inside
 * a group without expanding it — for example the model-and-language group names the selected model
 * and language.
 */
@Composable
fun groupSummaryText(
    group: SettingsGroup,
    preferences: AppPreferences,
    updateTrigger: Int,
    expanded: Boolean,
    actions: SettingsActions,
): String = when (group) {
    SettingsGroup.APP -> {
        // The value is read once and re-read only when updateTrigger changes, so a preference edit
        // shows up only after the caller bumps the trigger.
        val themeMode = remember(updateTrigger) { preferences.themeMode }
        stringResource(
            when (themeMode) {
                AppPreferences.ThemeMode.SYSTEM -> R.string.settings_theme_mode_system
                AppPreferences.ThemeMode.LIGHT -> R.string.settings_theme_mode_light
                AppPreferences.ThemeMode.DARK -> R.string.settings_theme_mode_dark
            },
        )
    }
    SettingsGroup.CALLS_TO_RECORD -> callsToRecordSummaryText(preferences, updateTrigger, expanded)
    SettingsGroup.CALLS_TO_SKIP -> callsToSkipSummaryText(preferences, updateTrigger, expanded)
    SettingsGroup.SOUND_AND_NAMES -> {
        val codecName = remember(updateTrigger) { preferences.audioCodec }
        val bitRateBps = remember(updateTrigger) { preferences.audioBitRate }
        // The codec is stored as its cli key string. An unrecognised key gives a null codec, and
        // then only the bit rate piece has text.
        val codec = ScrcpyAudioCodec.entries.firstOrNull { it.cliKey == codecName }
        joinSummary(
            listOf(
                codec?.let { stringResource(it.titleResId) },
                stringResource(R.string.audio_bitrate_kbps, bitRateBps / BITS_PER_KILOBIT),
            ),
        )
    }
    SettingsGroup.CONNECTION -> connectionSummaryText(preferences, updateTrigger, expanded)
    SettingsGroup.SAVE_AND_SYNC -> saveAndSyncSummaryText(preferences, updateTrigger)
    SettingsGroup.MODEL_AND_LANGUAGE -> {
        val modelId = remember(updateTrigger) { preferences.transcriptionModelId }
        // A stored id that matches no known model falls back to DEFAULT, so the header still names
        // a model instead of failing.
        val model = TranscriptionModel.fromId(modelId) ?: TranscriptionModel.DEFAULT
        joinSummary(listOf(stringResource(TranscriptionLabels.titleOf(model)), sharedLanguageLabel(preferences, updateTrigger)))
    }
    SettingsGroup.WHEN_TO_TRANSCRIBE -> {
        val mode = remember(updateTrigger) { preferences.transcriptionMode }
        stringResource(TranscriptionLabels.titleOf(mode))
    }
    SettingsGroup.SUMMARIES -> {
        val context = LocalContext.current
        // Installation is checked on disk rather than in preferences, so the value is also keyed
        // on expanded, which makes opening or closing the group re-check it, for instance after a
        // download.
        val installed = remember(updateTrigger, expanded) {
            ModelRepository.isInstalled(context, SummaryModel.DEFAULT)
        }
        joinSummary(
            listOf(
                stringResource(
                    if (installed) R.string.summary_model_installed else R.string.settings_summary_not_downloaded,
                ),
                sharedLanguageLabel(preferences, updateTrigger),
            ),
        )
    }
    SettingsGroup.CLEANING_UP -> {
        val days = remember(updateTrigger) { preferences.retentionLocalDays }
        val capBytes = remember(updateTrigger) { preferences.storageCapBytes }
        joinSummary(
            listOf(
                stringResource(RetentionPeriod.fromDays(days).labelRes),
                if (capBytes > 0) {
                    stringResource(R.string.storage_cap_gigabytes, capBytes / BYTES_PER_GIGABYTE)
                } else {
                    null
                },
            ),
        )
    }
    // The header shows the version string from actions rather than anything read from preferences.
    SettingsGroup.HELP_AND_ABOUT -> actions.appVersion
}

@Composable
private fun saveAndSyncSummaryText(preferences: AppPreferences, updateTrigger: Int): String {
    val storageTarget = remember(updateTrigger) { preferences.storageTarget }
    val storageLabel = stringResource(
        when (storageTarget) {
            StorageTarget.LOCAL -> R.string.storage_target_local
            StorageTarget.DRIVE -> R.string.storage_target_drive
            StorageTarget.BOTH -> R.string.storage_target_both
        },
    )
    // When SaveAndSyncRows.uploads says the target does not upload, the sync schedule is
    // irrelevant and only the storage label is shown.
    return if (!SaveAndSyncRows.uploads(storageTarget)) {
        storageLabel
    } else {
        val mode = remember(updateTrigger) { preferences.syncScheduleMode }
        val hour = remember(updateTrigger) { preferences.syncTimeHour }
        val minute = remember(updateTrigger) { preferences.syncTimeMinute }
        val day = remember(updateTrigger) { preferences.syncDayOfWeek }
        joinSummary(
            listOf(storageLabel, stringResource(SyncScheduleLabels.titleOf(mode))) +
                when (mode) {
                    SyncScheduleMode.IMMEDIATE -> emptyList()
                    SyncScheduleMode.DAILY -> listOf(clockTime(hour, minute))
                    SyncScheduleMode.WEEKLY ->
                        listOf(
                            "${stringResource(SyncScheduleLabels.dayOfWeekOf(day))} ${clockTime(hour, minute)}",
                        )
                },
        )
    }
}

@Composable
fun sharedLanguageLabel(preferences: AppPreferences, updateTrigger: Int): String =
    stringResource(
        TranscriptionLabels.languageOf(
            remember(updateTrigger) { preferences.transcriptionLanguage },
        ),
    )

@Composable
private fun directionText(direction: RecordingSummary): String? = when (direction) {
    RecordingSummary.OFF -> null
    RecordingSummary.BOTH -> stringResource(R.string.settings_summary_recording_both)
    RecordingSummary.INCOMING_ONLY -> stringResource(R.string.settings_summary_recording_incoming)
    RecordingSummary.OUTGOING_ONLY -> stringResource(R.string.settings_summary_recording_outgoing)
    RecordingSummary.MANUAL_ONLY -> stringResource(R.string.settings_summary_recording_manual)
}

/**
 * Names which recorders are on (phone calls, app calls or both) and, when any is, which call
 * directions get recorded. App-call recording only counts where the current mode supports it.
 */
@Composable
private fun callsToRecordSummaryText(preferences: AppPreferences, updateTrigger: Int, expanded: Boolean): String {
    // The capability result is also a remember key, so switching to a mode without VoIP support
    // recomputes the summary even when updateTrigger is unchanged.
    val voipSupported = capabilityAvailable(ModeCapability.VOIP_RECORDING)
    val s = remember(updateTrigger, expanded, voipSupported) {
        callsToRecordSummary(
            isPhoneOn = preferences.isCarrierRecordingEnabled,
            isAppOn = voipSupported && preferences.isVoipRecordingEnabled,
            isIncomingOn = preferences.isAutoRecordIncomingEnabled,
            isOutgoingOn = preferences.isAutoRecordOutgoingEnabled,
        )
    }
    // With no recorder on, the header shows the off text alone and skips any direction.
    if (s.which == CallsWhich.NONE) return stringResource(R.string.settings_summary_off)

    val which = stringResource(
        when (s.which) {
            CallsWhich.PHONE_AND_APP -> R.string.settings_summary_calls_phone_and_app
            CallsWhich.PHONE_ONLY -> R.string.settings_summary_calls_phone_only
            CallsWhich.APP_ONLY -> R.string.settings_summary_calls_app_only
            // This branch cannot be reached because NONE returned above. It exists only to keep
            // the when exhaustive.
            CallsWhich.NONE -> error("handled above")
        },
    )
    return joinSummary(listOf(which, s.direction?.let { directionText(it) }))
}

@Composable
private fun callsToSkipSummaryText(preferences: AppPreferences, updateTrigger: Int, expanded: Boolean): String {
    // Each list entry is one skip rule's on-state. For example, ignoring contacts in both
    // directions plus a minimum duration of 10 seconds gives three true entries.
    val count = remember(updateTrigger, expanded) {
        activeRuleCount(
            listOf(
                preferences.ignoreContactsModeIncoming != AppPreferences.IgnoreContactsMode.NONE,
                preferences.ignoreContactsModeOutgoing != AppPreferences.IgnoreContactsMode.NONE,
                preferences.isIgnoreAnonymousIncomingEnabled,
                preferences.isIgnoreCrossCountryIncomingEnabled,
                preferences.isIgnoreCrossCountryOutgoingEnabled,
                preferences.isVoipRecordingEnabled && preferences.isVoipApplyIgnoredContactsEnabled,
                preferences.minDurationSeconds > 0,
            ),
        )
    }
    // When no rule is active, the header shows the nothing-skipped text. Otherwise the count is
    // formatted into the rules-on string.
    return if (count == 0) {
        stringResource(R.string.settings_summary_nothing_skipped)
    } else {
        stringResource(R.string.settings_summary_skip_rules_on, count)
    }
}

@Composable
private fun connectionSummaryText(preferences: AppPreferences, updateTrigger: Int, expanded: Boolean): String {
    val context = LocalContext.current
    // Modes that don't need Shizuku drive the embedded ADB themselves; only they offer the debugging switches.
    val embeddedAdbMode = !currentPrivilegedMode().needsShizuku
    val resilientRecordingSupported = capabilityAvailable(ModeCapability.RESILIENT_RECORDING)
    val offlineRecordingSupported = capabilityAvailable(ModeCapability.OFFLINE_RECORDING)
    val wirelessDebuggingControlSupported = capabilityAvailable(ModeCapability.WIRELESS_DEBUGGING_CONTROL)
    // The mode-derived flags are keys so that a mode change recomputes the count. expanded is a
    // key because the USB debugging state comes from AdbShell rather than from preferences.
    val count = remember(
        updateTrigger,
        expanded,
        embeddedAdbMode,
        resilientRecordingSupported,
        offlineRecordingSupported,
        wirelessDebuggingControlSupported,
    ) {
        // Each SwitchSummaryInput pairs a switch's current state with whether the current mode
        // offers that switch. The USB and wireless debugging entries share embeddedAdbMode as
        // their availability.
        countSummary(
            listOf(
                SwitchSummaryInput(preferences.isHandoffPersistEnabled, resilientRecordingSupported),
                SwitchSummaryInput(preferences.isOfflineRecordingEnabled, offlineRecordingSupported),
                SwitchSummaryInput(AdbShell.isUsbDebuggingEnabled(context), embeddedAdbMode),
                SwitchSummaryInput(preferences.isWirelessDebuggingEnforced, embeddedAdbMode),
                SwitchSummaryInput(preferences.isWifiNetworkAutoApproveEnabled, wirelessDebuggingControlSupported),
            ),
        )
    }
    // A total of zero shows the unavailable text. Otherwise on and total are formatted together,
    // for example 2 of 4.
    return if (count.total == 0) {
        stringResource(R.string.settings_summary_unavailable)
    } else {
        stringResource(R.string.settings_summary_count_on, count.on, count.total)
    }
}

/**
 * Explanatory note shown inside a group, or null for groups that have none. The when-to-transcribe
 * note follows the transcription mode read at [updateTrigger].
 */
@Composable
fun groupExplanationText(group: SettingsGroup, preferences: AppPreferences, updateTrigger: Int): String? =
    when (group) {
        // Only cleaning-up, when-to-transcribe, summaries and help-and-about have a note. Every
        // other group falls to the else branch and gets null.
        SettingsGroup.CLEANING_UP -> stringResource(R.string.retention_description)
        SettingsGroup.WHEN_TO_TRANSCRIBE -> stringResource(
            transcriptionModeNoteRes(
                remember(updateTrigger) { preferences.transcriptionMode },
            ),
        )
        // The summaries note comes from summaryModelExplanation rather than from a fixed string
        // resource.
        SettingsGroup.SUMMARIES -> summaryModelExplanation()
        SettingsGroup.HELP_AND_ABOUT -> stringResource(R.string.settings_bugreport_share_hint)
        else -> null
    }
