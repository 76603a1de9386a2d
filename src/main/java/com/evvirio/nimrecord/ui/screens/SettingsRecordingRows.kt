/*
 * Builds the call-recording rows of the settings screen. Each composable reads its values from
 * AppPreferences inside remember blocks keyed on updateTrigger and passes user input to
 * SettingsActions without writing preferences itself. A value on screen therefore stays as cached
 * until the caller changes updateTrigger, so a change made through actions appears only after that
 * integer changes. Toggle rows draw through SettingsToggleRow, contact rows through
 * IgnoreContactsOptions, and the file-name row through NavigationRow plus a dialog kept in local
 * state.
 */
package com.evvirio.nimrecord.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.CallMade
import androidx.compose.material.icons.automirrored.filled.CallReceived
import androidx.compose.material.icons.filled.DriveFileRenameOutline
import androidx.compose.material.icons.filled.PhoneInTalk
import androidx.compose.material.icons.filled.Smartphone
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource

import com.evvirio.nimrecord.R
import com.evvirio.nimrecord.data.AppPreferences
import com.evvirio.nimrecord.ui.common.FileNameFormatDialog
import com.evvirio.nimrecord.ui.viewmodels.SettingsActions
import com.evvirio.nimrecord.utils.fileNameTemplateExample
import com.evvirio.nimrecord.utils.presetForTemplateOrFirst

@Composable
internal fun CarrierRecordingRow(
    preferences: AppPreferences,
    updateTrigger: Int,
    actions: SettingsActions,
) {
    // The preference is read again only when updateTrigger changes, not on every recomposition;
    // the same pattern repeats in each row below.
    val enabled = remember(updateTrigger) { preferences.isCarrierRecordingEnabled }
    // Unlike the auto-record rows below, this toggle also shows a description line.
    SettingsToggleRow(
        icon = Icons.Filled.Smartphone,
        title = stringResource(R.string.settings_carrier_recording),
        description = stringResource(R.string.settings_carrier_recording_description),
        checked = enabled,
        onCheckedChange = actions::setCarrierRecording,
    )
}

@Composable
internal fun AutoRecordIncomingRow(
    preferences: AppPreferences,
    updateTrigger: Int,
    actions: SettingsActions,
) {
    val enabled = remember(updateTrigger) { preferences.isAutoRecordIncomingEnabled }
    SettingsToggleRow(
        icon = Icons.AutoMirrored.Filled.CallReceived,
        title = stringResource(R.string.settings_auto_record_incoming),
        checked = enabled,
        onCheckedChange = actions::setAutoRecordIncoming,
    )
}

@Composable
internal fun AutoRecordOutgoingRow(
    preferences: AppPreferences,
    updateTrigger: Int,
    actions: SettingsActions,
) {
    val enabled = remember(updateTrigger) { preferences.isAutoRecordOutgoingEnabled }
    SettingsToggleRow(
        icon = Icons.AutoMirrored.Filled.CallMade,
        title = stringResource(R.string.settings_auto_record_outgoing),
        checked = enabled,
        onCheckedChange = actions::setAutoRecordOutgoing,
    )
}

@Composable
internal fun RecordFromAnswerRow(
    preferences: AppPreferences,
    updateTrigger: Int,
    actions: SettingsActions,
) {
    val enabled = remember(updateTrigger) { preferences.isRecordFromAnswerEnabled }
    SettingsToggleRow(
        icon = Icons.Filled.PhoneInTalk,
        title = stringResource(R.string.settings_record_from_answer),
        description = stringResource(R.string.settings_record_from_answer_description),
        checked = enabled,
        onCheckedChange = actions::setRecordFromAnswer,
    )
}

@Composable
internal fun IgnoreAnonymousIncomingRow(
    preferences: AppPreferences,
    updateTrigger: Int,
    actions: SettingsActions,
) {
    val enabled = remember(updateTrigger) { preferences.isIgnoreAnonymousIncomingEnabled }
    // This row has no icon, so it lines up with the cross-country rows that follow rather than
    // with the icon rows above.
    SettingsToggleRow(
        title = stringResource(R.string.settings_ignore_anonymous_incoming),
        checked = enabled,
        onCheckedChange = actions::setIgnoreAnonymousIncoming,
    )
}

@Composable
internal fun IgnoreCrossCountryIncomingRow(
    preferences: AppPreferences,
    updateTrigger: Int,
    actions: SettingsActions,
) {
    // Read only to decide indentation: while ignoring anonymous incoming calls is on, this row is
    // drawn indented. Both values share the updateTrigger key, so they refresh together.
    val ignoreAnonymous = remember(updateTrigger) { preferences.isIgnoreAnonymousIncomingEnabled }
    val enabled = remember(updateTrigger) { preferences.isIgnoreCrossCountryIncomingEnabled }
    SettingsToggleRow(
        title = stringResource(R.string.settings_ignore_cross_country_incoming),
        checked = enabled,
        onCheckedChange = actions::setIgnoreCrossCountryIncoming,
        indented = ignoreAnonymous,
    )
}

@Composable
internal fun IgnoreCrossCountryOutgoingRow(
    preferences: AppPreferences,
    updateTrigger: Int,
    actions: SettingsActions,
) {
    // This outgoing row never takes the indented flag, unlike its incoming counterpart.
    val enabled = remember(updateTrigger) { preferences.isIgnoreCrossCountryOutgoingEnabled }
    SettingsToggleRow(
        title = stringResource(R.string.settings_ignore_cross_country_outgoing),
        checked = enabled,
        onCheckedChange = actions::setIgnoreCrossCountryOutgoing,
    )
}

@Composable
internal fun IgnoreContactsIncomingRow(
    preferences: AppPreferences,
    updateTrigger: Int,
    actions: SettingsActions,
    onOpenContactsIncoming: () -> Unit,
) {
    val mode = remember(updateTrigger) { preferences.ignoreContactsModeIncoming }
    // Keyed on mode as well, so the count is recomputed as soon as the cached mode differs, even
    // with the same trigger.
    val count =
            remember(updateTrigger, mode) {
                // ONLY_SELECTED counts the record-only list, and every other mode counts the
                // ignored list. For example, with 3 record-only and 5 ignored incoming contacts,
                // ONLY_SELECTED shows 3 and any other mode shows 5.
                when (mode) {
                    AppPreferences.IgnoreContactsMode.ONLY_SELECTED ->
                            preferences.recordOnlyContactsIncoming.size
                    else -> preferences.ignoredContactsIncoming.size
                }
            }
    // Mode changes go straight to actions, while the contact picker is opened through the callback
    // the caller supplies.
    IgnoreContactsOptions(
            title = stringResource(R.string.settings_ignore_contacts_incoming),
            mode = mode,
            selectedCount = count,
            onModeChange = actions::setIgnoreContactsModeIncoming,
            onOpenContactSelection = onOpenContactsIncoming,
    )
}

@Composable
internal fun IgnoreContactsOutgoingRow(
    preferences: AppPreferences,
    updateTrigger: Int,
    actions: SettingsActions,
    onOpenContactsOutgoing: () -> Unit,
) {
    val mode = remember(updateTrigger) { preferences.ignoreContactsModeOutgoing }
    // Same choice as the incoming row but over the outgoing lists: ONLY_SELECTED counts
    // recordOnlyContactsOutgoing, and any other mode counts ignoredContactsOutgoing.
    val count =
            remember(updateTrigger, mode) {
                when (mode) {
                    AppPreferences.IgnoreContactsMode.ONLY_SELECTED ->
                            preferences.recordOnlyContactsOutgoing.size
                    else -> preferences.ignoredContactsOutgoing.size
                }
            }
    IgnoreContactsOptions(
            title = stringResource(R.string.settings_ignore_contacts_outgoing),
            mode = mode,
            selectedCount = count,
            onModeChange = actions::setIgnoreContactsModeOutgoing,
            onOpenContactSelection = onOpenContactsOutgoing,
    )
}

@Composable
internal fun FileNameTemplateRow(
    preferences: AppPreferences,
    updateTrigger: Int,
    actions: SettingsActions,
) {
    val format = remember(updateTrigger) { preferences.fileNameTemplate }
    // Remembered with no key, so the dialog stays open across updateTrigger changes. Plain
    // remember does not keep it through a configuration change.
    var showFormatDialog by remember { mutableStateOf(false) }
    // The row value is the label of the preset that presetForTemplateOrFirst returns for the
    // stored template. The hint fills the example string resource with a sample name built from
    // that template.
    NavigationRow(
            icon = Icons.Filled.DriveFileRenameOutline,
            title = stringResource(R.string.settings_file_name_template),
            value = stringResource(format.presetForTemplateOrFirst().labelRes),
            onClick = { showFormatDialog = true },
            hint =
                    stringResource(
                            R.string.settings_file_name_template_example,
                            format.fileNameTemplateExample(),
                    ),
            showArrow = true,
    )
    // The dialog is composed only while the flag is set, and both of its callbacks clear that
    // flag.
    if (showFormatDialog) {
        // It starts from the cached template. Confirm saves the choice through actions and then
        // closes, but the row keeps its old label until updateTrigger changes. Dismiss closes
        // without saving.
        FileNameFormatDialog(
                initialFormat = format,
                onConfirm = { selected ->
                    actions.setFileNameTemplate(selected)
                    showFormatDialog = false
                },
                onDismiss = { showFormatDialog = false },
        )
    }
}
