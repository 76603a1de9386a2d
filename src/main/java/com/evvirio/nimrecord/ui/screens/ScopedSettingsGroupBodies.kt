/*
 * Maps each settings group to the composable that lays out its rows, so the settings screen
 * renders a group by calling GroupBody with the current preferences, update counter, actions and
 * navigation callbacks. Each body mostly forwards those same values to row composables and places
 * sub-headers and dividers between them. Values that decide which rows appear are read inside
 * remember blocks keyed on updateTrigger, so they are re-read only after the counter changes. Rows
 * that depend on a calls-to-record toggle are wrapped in ShownWhen so they animate in and out.
 */
package com.evvirio.nimrecord.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Translate
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.evvirio.nimrecord.R
import com.evvirio.nimrecord.data.AppPreferences
import com.evvirio.nimrecord.evvirio.InstanceCard
import com.evvirio.nimrecord.ui.viewmodels.SettingsActions

/**
 * The composable body for a given category. Owns the visual cohesion for each group.
 *
 * `updateTrigger` is a counter bumped after settings writes; passing it into key blocks
 * of `remember` is what causes those caches to invalidate after a setting change.
 */
@Composable
fun GroupBody(
    group: SettingsGroup,
    preferences: AppPreferences,
    updateTrigger: Int,
    actions: SettingsActions,
    callbacks: GroupBodyCallbacks,
) {
    // Only the connection group takes no arguments. Groups whose rows open pickers, dialogs or
    // other screens also receive callbacks.
    when (group) {
        SettingsGroup.CALLS_TO_RECORD -> CallsToRecordBody(preferences, updateTrigger, actions)
        SettingsGroup.CALLS_TO_SKIP -> CallsToSkipBody(preferences, updateTrigger, actions, callbacks)
        SettingsGroup.SOUND_AND_NAMES -> SoundAndNamesBody(preferences, updateTrigger, actions)
        SettingsGroup.SAVE_AND_SYNC -> SaveAndSyncBody(preferences, updateTrigger, actions, callbacks)
        SettingsGroup.CLEANING_UP -> CleaningUpBody(preferences, updateTrigger, actions)
        SettingsGroup.CONNECTION -> ConnectionBody()
        SettingsGroup.MODEL_AND_LANGUAGE -> ModelAndLanguageBody(preferences, updateTrigger, actions)
        SettingsGroup.WHEN_TO_TRANSCRIBE -> WhenToTranscribeBody(preferences, updateTrigger, actions)
        SettingsGroup.SUMMARIES -> SummariesBody(preferences, updateTrigger, actions, callbacks)
        SettingsGroup.APP -> AppBody(preferences, updateTrigger, actions, callbacks)
        SettingsGroup.HELP_AND_ABOUT -> HelpAndAboutBody(preferences, updateTrigger, actions, callbacks)
    }
}

@Composable
private fun CallsToRecordBody(preferences: AppPreferences, updateTrigger: Int, actions: SettingsActions) {
    val context = LocalContext.current
    // A second AppPreferences is built from the context and remembered with no key, so it is
    // created once per composition of this body. It is used only for the app-call toggle's
    // starting value and the app picker.
    val prefs = remember { AppPreferences(context) }
    // Re-read only when updateTrigger changes. If the counter is bumped after the carrier switch
    // is stored as on, this becomes true and the incoming and outgoing auto-record rows fade in.
    // Until then, the cached old value keeps them hidden.
    val carrierEnabled = remember(updateTrigger) {
        preferences.isCarrierRecordingEnabled
    }
    // Local state seeded once from the stored value. Because the remember has no key,
    // updateTrigger does not refresh it. It changes only through the switch callback below, which
    // makes the app-call children react at once.
    var voipEnabled by remember { mutableStateOf(prefs.isVoipRecordingEnabled) }

    // ── Phone calls ──
    SettingsSubHeader(
        stringResource(R.string.settings_subsection_phone_calls),
    )
    CarrierRecordingRow(preferences, updateTrigger, actions)
    // Carrier-only children — fade in when carrier on.
    ShownWhen(carrierEnabled) {
        Column {
            AutoRecordIncomingRow(preferences, updateTrigger, actions)
            AutoRecordOutgoingRow(preferences, updateTrigger, actions)
        }
    }

    // ── App calls ──
    SettingsSubHeader(
        stringResource(R.string.settings_subheader_app_calls),
    )
    // This lambda only sets the local flag that ShownWhen and the all-calls condition read.
    VoipRecordingSwitch(voipEnabled) { voipEnabled = it }
    ShownWhen(voipEnabled) {
        Column {
            VoipAppPicker(prefs)
            VoipAutoStartRow(label = stringResource(R.string.settings_voip_auto_start_record_label))
        }
    }

    // ── All calls ──
    SettingsSubHeader(
        stringResource(R.string.settings_subheader_all_calls),
    )
    // The record-from-answer row applies to either kind of call, so it shows while at least one
    // toggle is on and collapses when both are off. The vibration row after it is never hidden.
    ShownWhen(carrierEnabled || voipEnabled) {
        RecordFromAnswerRow(preferences, updateTrigger, actions)
    }
    VibrationRow(preferences, updateTrigger, actions)
}

@Composable
private fun CallsToSkipBody(
    preferences: AppPreferences,
    updateTrigger: Int,
    actions: SettingsActions,
    callbacks: GroupBodyCallbacks,
) {
    val context = LocalContext.current
    // Here the app-call flag is keyed on updateTrigger and read from a fresh AppPreferences each
    // time the counter changes. When it is false, the app-call contact row is simply left out,
    // with no animation.
    val voipEnabled = remember(updateTrigger) {
        AppPreferences(context).isVoipRecordingEnabled
    }
    // The contact rows get callbacks for opening contact selection in their own direction. The
    // other filter rows need only actions.
    IgnoreContactsIncomingRow(preferences, updateTrigger, actions, callbacks.onOpenContactsIncoming)
    IgnoreContactsOutgoingRow(preferences, updateTrigger, actions, callbacks.onOpenContactsOutgoing)
    SettingsDivider()
    IgnoreAnonymousIncomingRow(preferences, updateTrigger, actions)
    IgnoreCrossCountryIncomingRow(preferences, updateTrigger, actions)
    IgnoreCrossCountryOutgoingRow(preferences, updateTrigger, actions)
    if (voipEnabled) {
        VoipIgnoreContactsRow()
    }
    SettingsDivider()
    MinDurationRow(preferences, updateTrigger, actions)
}

@Composable
private fun SoundAndNamesBody(preferences: AppPreferences, updateTrigger: Int, actions: SettingsActions) {
    // expanded is fixed to true with a no-op toggle, so the audio section always shows its content
    // inside this group.
    AudioSection(
        preferences = preferences,
        updateTrigger = updateTrigger,
        actions = actions,
        expanded = true,
        onToggleExpanded = {},
    )
    SettingsDivider()
    FileNameTemplateRow(preferences, updateTrigger, actions)
}

/**
 * The Save & Sync group's rows. Which rows render, and in what order, is decided by
 * [SaveAndSyncRows.visibleRows] for the current storage target.
 */
@Composable
private fun SaveAndSyncBody(
    preferences: AppPreferences,
    updateTrigger: Int,
    actions: SettingsActions,
    callbacks: GroupBodyCallbacks,
) {
    // The storage target is cached per updateTrigger value. Choosing a different target changes
    // the list of rows only after the counter changes.
    val target = remember(updateTrigger) { preferences.storageTarget }
    // Rows are emitted in the list's order, so SaveAndSyncRows alone decides both presence and
    // sequence. The branches that add a sub-header or divider emit it together with their row, so
    // those separators appear only when that row does.
    SaveAndSyncRows.visibleRows(target)
        .forEach { row ->
            when (row) {
                SaveAndSyncRow.STORAGE_TARGET ->
                    StorageTargetRow(preferences, updateTrigger, actions)

                SaveAndSyncRow.RECORDING_FOLDER ->
                    RecordingFolderRow(preferences, updateTrigger, callbacks.onSelectFolder)

                SaveAndSyncRow.DRIVE_FOLDER ->
                    DriveFolderRow(preferences, updateTrigger, callbacks.onSelectDriveFolder)

                // The schedule sub-header comes before its sub-section, so hiding the row also
                // hides the header.
                SaveAndSyncRow.UPLOAD_SCHEDULE -> {
                    SettingsSubHeader(
                        stringResource(R.string.wizard_schedule_title),
                    )
                    UploadScheduleSubSection(preferences, updateTrigger, actions)
                }

                SaveAndSyncRow.HIDE_RECORDINGS -> {
                    SettingsDivider()
                    HideRecordingsRow(preferences, updateTrigger, actions)
                }

                SaveAndSyncRow.METADATA_FILE ->
                    MetadataFileRow(preferences, updateTrigger, actions)

                SaveAndSyncRow.TRANSCRIPT_SIDECAR ->
                    TranscriptSidecarRow(preferences, updateTrigger, actions)
            }
        }
    // The instance card is placed after the rows for every storage target.
    InstanceCard()
}

@Composable
private fun CleaningUpBody(
    preferences: AppPreferences,
    updateTrigger: Int,
    actions: SettingsActions,
) {
    // Retention rows receive actions, while the merge sub-section is given only preferences and
    // the counter.
    RetentionPolicyRows(preferences, updateTrigger, actions)
    SettingsDivider()
    MergeSubSection(preferences, updateTrigger)
}

@Composable
private fun ConnectionBody() {
    ConnectionRows()
}

@Composable
private fun ModelAndLanguageBody(preferences: AppPreferences, updateTrigger: Int, actions: SettingsActions) {
    // The model choice comes before the download rows, so the selected model is shown above its
    // download controls.
    TranscriptionModelChoiceRow(preferences, updateTrigger, actions)
    TranscriptionModelDownloadRows(preferences, updateTrigger, actions)
    SettingsDivider()
    TranscriptionLanguageRows(preferences, updateTrigger, actions)
}

@Composable
private fun WhenToTranscribeBody(preferences: AppPreferences, updateTrigger: Int, actions: SettingsActions) {
    TranscriptionScheduleRows(preferences, updateTrigger, actions)
    TranscriptionConfirmRow(preferences, updateTrigger, actions)
    TranscriptionModeNote(preferences, updateTrigger)
}

@Composable
private fun SummariesBody(
    preferences: AppPreferences,
    updateTrigger: Int,
    actions: SettingsActions,
    callbacks: GroupBodyCallbacks,
) {
    // Cross-group link to the shared language setting, alongside the summary settings.
    NavigationRow(
        icon = Icons.Filled.Translate,
        title = stringResource(R.string.transcription_language_label),
        value = sharedLanguageLabel(preferences, updateTrigger),
        onClick = callbacks.onChangeLanguage,
        iconDescription = stringResource(R.string.settings_language_change_in_transcripts),
        crossGroup = true,
    )
    SettingsDivider()
    // The summary rows follow the cross-group language link, separated by a divider.
    SummarySettingsRows(preferences, updateTrigger, actions)
}

/**
 * The App group: appearance, privacy, updates and the settings backup row.
 */
@Composable
private fun AppBody(
    preferences: AppPreferences,
    updateTrigger: Int,
    actions: SettingsActions,
    callbacks: GroupBodyCallbacks,
) {
    // Appearance rows come first without a sub-header, while the privacy and updates parts each
    // get one.
    AppearanceRows(preferences, updateTrigger, actions)
    SettingsSubHeader(stringResource(R.string.settings_section_privacy))
    PrivacySubSection(preferences, updateTrigger)
    SettingsSubHeader(stringResource(R.string.settings_section_updates))
    UpdatesSubSection(preferences, updateTrigger, actions)
    // Settings backup, at the very end of the App group.
    SettingsDivider()
    // The export and import row sits in its own Column with 16 dp horizontal and 8 dp vertical
    // padding. Both of its actions are passed through from callbacks.
    Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
        ExportImportRow(
            onExportSettings = callbacks.onExportSettings,
            onImportSettings = callbacks.onImportSettings,
        )
    }
}

/**
 * The Help & About group: the bug-report form + log actions and the about/version row.
 */
@Composable
private fun HelpAndAboutBody(
    preferences: AppPreferences,
    updateTrigger: Int,
    actions: SettingsActions,
    callbacks: GroupBodyCallbacks,
) {
    // As in the sound group, the section is pinned open with a no-op toggle. Log sharing and
    // saving are handed out through callbacks.
    BugReportSection(
        preferences = preferences,
        updateTrigger = updateTrigger,
        actions = actions,
        onShareLogs = callbacks.onShareLogs,
        onSaveLogs = callbacks.onSaveLogs,
        expanded = true,
        onToggleExpanded = {},
    )
    SettingsSubHeader(stringResource(R.string.settings_section_about))
    // The version text comes from actions rather than preferences, and the licenses action is a
    // callback.
    AboutSection(
        appVersion = actions.appVersion,
        onShowLicenses = callbacks.onShowLicenses,
        expanded = true,
        onToggleExpanded = {},
    )
}

/** Wraps content in an `AnimatedVisibility` with shared fade+expand parameters. Used by the
 *  Calls-to-record group to hide toggle-gated child rows. */
@Composable
private fun ShownWhen(visible: Boolean, content: @Composable () -> Unit) {
    // Enter pairs a fade with vertical expansion, and exit reverses it. Hidden rows therefore give
    // up their height instead of leaving a gap, and the content is removed once the exit animation
    // finishes.
    AnimatedVisibility(
        visible = visible,
        enter = fadeIn() + expandVertically(),
        exit = fadeOut() + shrinkVertically(),
        content = { content() },
    )
}
