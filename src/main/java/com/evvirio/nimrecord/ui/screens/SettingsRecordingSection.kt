package com.evvirio.nimrecord.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.evvirio.nimrecord.R
import com.evvirio.nimrecord.data.AppPreferences
import com.evvirio.nimrecord.ui.viewmodels.SettingsActions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Classic layout: which calls are recorded and skipped, and how the files are named. */
@Composable
fun RecordingSection(
    preferences: AppPreferences,
    updateTrigger: Int,
    actions: SettingsActions,
    expanded: Boolean,
    onToggleSection: () -> Unit,
    onOpenContactsIncoming: () -> Unit,
    onOpenContactsOutgoing: () -> Unit,
) {
    var voipEnabled by remember { mutableStateOf(preferences.isVoipRecordingEnabled) }
    SettingsSection(stringResource(R.string.settings_section_recording), expanded, onToggleSection) {
        SettingsSubHeader(stringResource(R.string.settings_subsection_phone_calls))
        CarrierRecordingRow(preferences, updateTrigger, actions)
        AutoRecordIncomingRow(preferences, updateTrigger, actions)
        AutoRecordOutgoingRow(preferences, updateTrigger, actions)
        RecordFromAnswerRow(preferences, updateTrigger, actions)
        SettingsSubHeader(stringResource(R.string.settings_subheader_app_calls), true)
        VoipRecordingSwitch(voipEnabled) { voipEnabled = it }
        if (voipEnabled) {
            VoipAppPicker(preferences)
            VoipAutoStartRow()
        }
        SettingsSubHeader(stringResource(R.string.settings_group_calls_to_skip), true)
        IgnoreContactsIncomingRow(preferences, updateTrigger, actions, onOpenContactsIncoming)
        IgnoreContactsOutgoingRow(preferences, updateTrigger, actions, onOpenContactsOutgoing)
        IgnoreAnonymousIncomingRow(preferences, updateTrigger, actions)
        IgnoreCrossCountryIncomingRow(preferences, updateTrigger, actions)
        IgnoreCrossCountryOutgoingRow(preferences, updateTrigger, actions)
        if (voipEnabled) VoipIgnoreContactsRow()
        SettingsDivider()
        FileNameTemplateRow(preferences, updateTrigger, actions)
    }
}

/** Which calling apps' calls are recorded: one switch per installed calling app. */
@Composable
fun VoipAppPicker(prefs: AppPreferences) {
    val context = LocalContext.current
    val apps by produceState(emptyList<CallingApp>(), context) {
        value = withContext(Dispatchers.IO, SettingsRecordingSectionVoipAppPickerClosure1x1x1(context))
    }
    var excluded by remember { mutableStateOf(prefs.voipExcludedPackages) }
    SettingsSubHeader(stringResource(R.string.settings_voip_apps_label))
    if (apps.isEmpty()) SettingsHint(stringResource(R.string.settings_voip_apps_none))
    apps.forEach { app ->
        SettingsToggleRow(
            title = app.label,
            checked = app.packageName !in excluded,
            onCheckedChange = { record ->
                excluded = if (record) excluded - app.packageName else excluded + app.packageName
                prefs.voipExcludedPackages = excluded
            },
            indented = true,
        )
    }
}
