/*
 * Builds the Storage part of the settings screen as nested collapsible groups: where recordings
 * go, the upload schedule, retention and capacity limits, and the keep-originals-after-merge
 * toggle. Each row reads its current value from AppPreferences inside remember keyed on
 * updateTrigger, so shown values are re-read only when the caller passes a new trigger. Most edits
 * go through SettingsActions; the merge toggle writes AppPreferences directly. Retention and
 * capacity changes that switch a limit from off to on wait in a shared pending-change state until
 * the user accepts a confirmation dialog.
 */
package com.evvirio.nimrecord.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.evvirio.nimrecord.R
import com.evvirio.nimrecord.data.AppPreferences
import com.evvirio.nimrecord.data.RetentionPeriod
import com.evvirio.nimrecord.data.StorageTarget
import com.evvirio.nimrecord.data.SyncScheduleMode
import com.evvirio.nimrecord.system.storage.MinDurationPolicy
import com.evvirio.nimrecord.system.storage.SafHelper
import com.evvirio.nimrecord.system.storage.StorageCapPolicy
import com.evvirio.nimrecord.ui.common.M3DropdownField
import com.evvirio.nimrecord.ui.common.OptionItem
import com.evvirio.nimrecord.ui.common.SyncScheduleLabels
import com.evvirio.nimrecord.ui.viewmodels.SettingsActions

/**
 * Top-level Storage section; the outer expand state is owned by the caller, while which inner
 * group is open is held here and survives recreation through rememberSaveable.
 */
@Composable
fun StorageSection(
    preferences: AppPreferences,
    updateTrigger: Int,
    actions: SettingsActions,
    expanded: Boolean,
    onToggle: () -> Unit,
    onSelectFolder: () -> Unit,
    onSelectDriveFolder: () -> Unit,
) {
    // Read once per updateTrigger value; it only decides whether the upload-schedule group
    // appears, so a target change shows or hides that group after the next trigger change.
    val storageTarget = remember(updateTrigger) { preferences.storageTarget }
    // Holds the key of the single open sub-group, or null when all are closed; opening one group
    // closes any other, and tapping the open one sets it back to null.
    var openSub by rememberSaveable { mutableStateOf<String?>(null) }

    SettingsSection(stringResource(R.string.settings_section_storage), expanded, onToggle, false) {
        // Where recordings are kept: destination, its file companions and the
        // folder pickers.
        SettingsSubSection(
            title = stringResource(R.string.settings_storage_target_label),
            expanded = openSub == SUB_WHERE,
            onToggle = { openSub = if (openSub == SUB_WHERE) null else SUB_WHERE },
        ) {
            StorageTargetRow(preferences, updateTrigger, actions)
            SettingsDivider()
            MetadataFileRow(preferences, updateTrigger, actions)
            TranscriptSidecarRow(preferences, updateTrigger, actions)
            HideRecordingsRow(preferences, updateTrigger, actions)
            SettingsDivider()
            RecordingFolderRow(preferences, updateTrigger, onSelectFolder)
            DriveFolderRow(preferences, updateTrigger, onSelectDriveFolder)
        }
        // The schedule group is shown only for non-LOCAL targets, so with LOCAL selected there is
        // nothing to schedule and the group is absent.
        if (storageTarget != StorageTarget.LOCAL) {
            SettingsSubSection(
                title = stringResource(R.string.wizard_schedule_title),
                expanded = openSub == SUB_UPLOAD,
                onToggle = { openSub = if (openSub == SUB_UPLOAD) null else SUB_UPLOAD },
            ) {
                UploadScheduleSubSection(preferences, updateTrigger, actions)
            }
        }
        SettingsSubSection(
            title = stringResource(R.string.settings_section_retention),
            expanded = openSub == SUB_RETENTION,
            onToggle = { openSub = if (openSub == SUB_RETENTION) null else SUB_RETENTION },
        ) {
            RetentionSubSection(preferences, updateTrigger, actions)
        }
        // Not wrapped in a sub-group, so this toggle is always visible whenever the section is
        // expanded.
        MergeSubSection(preferences, updateTrigger)
    }
}

@Composable
fun StorageTargetRow(preferences: AppPreferences, updateTrigger: Int, actions: SettingsActions) {
    val storageTarget = remember(updateTrigger) { preferences.storageTarget }
    // One option per StorageTarget entry, keyed by the entry's key; the when has no else branch,
    // so adding an enum entry forces a new label here.
    val storageTargetOptions = StorageTarget.entries.map { target ->
        val labelRes = when (target) {
            StorageTarget.LOCAL -> R.string.storage_target_local
            StorageTarget.DRIVE -> R.string.storage_target_drive
            StorageTarget.BOTH  -> R.string.storage_target_both
        }
        OptionItem(target.key, stringResource(labelRes))
    }
    DropdownRow {
        // If the stored key matches no option, the first option is shown as selected but nothing
        // is written until the user picks one.
        M3DropdownField(
            label       = stringResource(R.string.settings_storage_target_label),
            selected    = storageTargetOptions.firstOrNull { it.key == storageTarget.key } ?: storageTargetOptions.first(),
            options     = storageTargetOptions,
            onSelected  = { actions.storageTarget = StorageTarget.fromKey(it.key) },
        )
    }
}

@Composable
fun MetadataFileRow(preferences: AppPreferences, updateTrigger: Int, actions: SettingsActions) {
    // The hint is passed both as the toggle's explanation and again as a separate
    // SettingsExplanation below it.
    SettingsToggleRow(
        title = stringResource(R.string.settings_metadata_file_label),
        description = stringResource(R.string.settings_metadata_file_desc),
        checked = remember(updateTrigger) { preferences.isWriteMetadataFileEnabled },
        onCheckedChange = { actions.isWriteMetadataFileEnabled = it },
        explanation = stringResource(R.string.settings_metadata_file_hint),
    )
    SettingsExplanation(stringResource(R.string.settings_metadata_file_hint))
}

@Composable
fun TranscriptSidecarRow(preferences: AppPreferences, updateTrigger: Int, actions: SettingsActions) {
    // Same layout as the metadata row: the toggle writes through actions and its checked value
    // refreshes only on a new updateTrigger.
    SettingsToggleRow(
        title = stringResource(R.string.settings_transcript_sidecar_label),
        description = stringResource(R.string.settings_transcript_sidecar_desc),
        checked = remember(updateTrigger) { preferences.isWriteTranscriptSidecarEnabled },
        onCheckedChange = { actions.isWriteTranscriptSidecarEnabled = it },
        explanation = stringResource(R.string.settings_transcript_sidecar_hint),
    )
    SettingsExplanation(stringResource(R.string.settings_transcript_sidecar_hint))
}

@Composable
fun HideRecordingsRow(preferences: AppPreferences, updateTrigger: Int, actions: SettingsActions) {
    // Same pattern as the two rows above, for the hide-recordings flag.
    SettingsToggleRow(
        title = stringResource(R.string.settings_hide_recordings_label),
        description = stringResource(R.string.settings_hide_recordings_desc),
        checked = remember(updateTrigger) { preferences.isHideRecordingsEnabled },
        onCheckedChange = { actions.isHideRecordingsEnabled = it },
        explanation = stringResource(R.string.settings_hide_recordings_hint),
    )
    SettingsExplanation(stringResource(R.string.settings_hide_recordings_hint))
}

/** Picker row for the local recording folder; warns when the picked folder
 *  is cloud-backed. */
@Composable
fun RecordingFolderRow(preferences: AppPreferences, updateTrigger: Int, onSelectFolder: () -> Unit) {
    val context = LocalContext.current
    // Null means no display name was found for the stored URI, in which case the row shows the
    // tap-to-select prompt instead.
    val recordingFolderLabel = remember(updateTrigger) {
        SafHelper.getFolderDisplayNameOrNull(context, preferences.recordingFolderUri)
    }
    // Computed from the stored URI alone; when true the hint is the cloud warning, otherwise there
    // is no hint, and hintIsWarning only matters when a hint exists.
    val recordingFolderIsCloud = remember(updateTrigger) {
        SafHelper.isCloudFolder(preferences.recordingFolderUri)
    }
    NavigationRow(
        icon = Icons.Filled.Folder,
        title = stringResource(R.string.settings_recording_folder_label),
        value = recordingFolderLabel ?: stringResource(R.string.settings_tap_to_select_folder),
        onClick = onSelectFolder,
        hint = if (recordingFolderIsCloud) stringResource(R.string.folder_cloud_warning) else null,
        hintIsWarning = true,
    )
}

@Composable
fun DriveFolderRow(preferences: AppPreferences, updateTrigger: Int, onSelectDriveFolder: () -> Unit) {
    val context = LocalContext.current
    // Null here falls back to the generic not-set label; unlike the local folder row there is no
    // cloud check and the hint is always the description.
    val driveFolderLabel = remember(updateTrigger) {
        SafHelper.getFolderDisplayNameOrNull(context, preferences.driveFolderUri)
    }
    NavigationRow(
        icon = Icons.Filled.Cloud,
        title = stringResource(R.string.settings_drive_folder_label),
        value = driveFolderLabel ?: stringResource(R.string.general_not_set),
        onClick = onSelectDriveFolder,
        hint = stringResource(R.string.settings_drive_folder_desc),
    )
}

@Composable
fun MergeSubSection(preferences: AppPreferences, updateTrigger: Int) {
    // Local state keyed on updateTrigger lets the switch flip at once on tap, since the write goes
    // straight to preferences rather than through actions; a new trigger re-seeds it from
    // preferences.
    var keep by remember(updateTrigger) { mutableStateOf(preferences.isKeepOriginalsAfterMerge) }
    SettingsToggleRow(
        title       = stringResource(R.string.settings_merge_keep_originals_title),
        checked     = keep,
        onCheckedChange = { keep = it; preferences.isKeepOriginalsAfterMerge = it },
        description = stringResource(R.string.settings_merge_keep_originals_description),
        showDescription = true,
    )
}

/**
 * Shows the mode picker, then a day picker for WEEKLY, then hour and minute pickers for every mode
 * except IMMEDIATE, ending with the note that matches the mode.
 */
@Composable
fun UploadScheduleSubSection(preferences: AppPreferences, updateTrigger: Int, actions: SettingsActions) {
    // All four values are snapshots for the current trigger; the conditional pickers below switch
    // on this snapshot, not on the value just chosen.
    val mode   = remember(updateTrigger) { preferences.syncScheduleMode }
    val hour   = remember(updateTrigger) { preferences.syncTimeHour }
    val minute = remember(updateTrigger) { preferences.syncTimeMinute }
    val dayOfWeek = remember(updateTrigger) { preferences.syncDayOfWeek }

    val modeOptions = SyncScheduleMode.entries.map { m ->
        OptionItem(m.key, stringResource(SyncScheduleLabels.titleOf(m)))
    }
    // Resolved once and used both in the info popup and in the closing paragraph, so the two
    // always show the same text.
    val scheduleNote = stringResource(uploadScheduleNoteRes(mode))
    WithInfo(
        label = stringResource(R.string.wizard_schedule_mode_label),
        info = scheduleNote,
    ) {
        DropdownRow {
            M3DropdownField(
                label       = stringResource(R.string.wizard_schedule_mode_label),
                selected    = modeOptions.firstOrNull { it.key == mode.key } ?: modeOptions.first(),
                options     = modeOptions,
                onSelected  = { actions.syncScheduleMode = SyncScheduleMode.fromKey(it.key) },
            )
        }
    }

    if (mode == SyncScheduleMode.WEEKLY) {
        // Option keys are the day numbers as strings, so the stored Int is compared via toString;
        // a number not in the list shows the first day.
        val dayOptions = SyncScheduleLabels.DAY_OF_WEEK_OPTIONS.map { day ->
            OptionItem(day.toString(), stringResource(SyncScheduleLabels.dayOfWeekOf(day)))
        }
        // Keys are built from Ints, so toIntOrNull only falls back to 2 if the key is not numeric.
        DropdownRow {
            M3DropdownField(
                label       = stringResource(R.string.wizard_schedule_day_label),
                selected    = dayOptions.firstOrNull { it.key == dayOfWeek.toString() } ?: dayOptions.first(),
                options     = dayOptions,
                onSelected  = { actions.syncDayOfWeek = it.key.toIntOrNull() ?: 2 },
            )
        }
    }

    if (mode != SyncScheduleMode.IMMEDIATE) {
        // Keys are "0".."23" and labels are zero-padded, for example 7 gives key "7" and label
        // "07", so matching against hour.toString() works without padding.
        val hourOptions   = (0..23).map { h ->
            OptionItem(h.toString(), h.toString().padStart(2, '0'))
        }
        // Minute choices come from SyncScheduleLabels; a stored minute outside that list displays
        // as the first option without being changed.
        val minuteOptions = SyncScheduleLabels.MINUTE_OPTIONS.map { m ->
            OptionItem(m.toString(), m.toString().padStart(2, '0'))
        }

        // Sync hour falls back to 2 on a bad key, while the retention hour picker further down
        // falls back to 0.
        DropdownRow {
            M3DropdownField(
                label       = stringResource(R.string.wizard_schedule_hour_label),
                selected    = hourOptions.firstOrNull { it.key == hour.toString() } ?: hourOptions.first(),
                options     = hourOptions,
                onSelected  = { actions.syncTimeHour = it.key.toIntOrNull() ?: 2 },
            )
        }
        DropdownRow {
            M3DropdownField(
                label       = stringResource(R.string.wizard_schedule_minute_label),
                selected    = minuteOptions.firstOrNull { it.key == minute.toString() } ?: minuteOptions.first(),
                options     = minuteOptions,
                onSelected  = { actions.syncTimeMinute = it.key.toIntOrNull() ?: 0 },
            )
        }
    }

    ExplanationParagraph(scheduleNote)
}

/**
 * IMMEDIATE gets its own note; every other mode shares the generic schedule subtitle.
 */
fun uploadScheduleNoteRes(mode: SyncScheduleMode): Int = if (mode == SyncScheduleMode.IMMEDIATE) {
    R.string.wizard_schedule_immediate_note
} else {
    R.string.wizard_schedule_subtitle
}

@Composable
private fun RetentionSubSection(preferences: AppPreferences, updateTrigger: Int, actions: SettingsActions) {
    // Minimum-duration row first, then the age and capacity rules with their shared confirmation
    // dialog.
    Column {
        MinDurationRow(preferences, updateTrigger, actions)
        SettingsDivider()
        RetentionPolicyRows(preferences, updateTrigger, actions)
    }
}

@Composable
fun MinDurationRow(preferences: AppPreferences, updateTrigger: Int, actions: SettingsActions) {
    val minDurationSeconds = remember(updateTrigger) { preferences.minDurationSeconds }
    // Labels: 0 reads as off, 60 as one minute, any other preset as a formatted seconds count,
    // e.g. 30 gives the seconds string with 30.
    val minDurationOptions = MinDurationPolicy.PRESET_SECONDS.map { seconds ->
        val label = when (seconds) {
            0 -> stringResource(R.string.min_duration_off)
            60 -> stringResource(R.string.min_duration_one_minute)
            else -> stringResource(R.string.min_duration_seconds, seconds)
        }
        OptionItem(seconds.toString(), label)
    }
    // The caption appears in the info popup and again as a visible explanation after the dropdown.
    WithInfo(
        label = stringResource(R.string.min_duration_label),
        info = stringResource(R.string.min_duration_caption),
    ) {
        DropdownRow {
            M3DropdownField(
                label       = stringResource(R.string.min_duration_label),
                selected    = minDurationOptions.firstOrNull { it.key == minDurationSeconds.toString() }
                    ?: minDurationOptions.first(),
                options     = minDurationOptions,
                onSelected  = { actions.minDurationSeconds = it.key.toIntOrNull() ?: 0 },
            )
        }
    }
    SettingsExplanation(stringResource(R.string.min_duration_caption))
}

/**
 * Normalises the stored day count through RetentionPeriod.fromDays before matching, so the shown
 * option is whatever period fromDays maps it to; if no option key matches, the first option is
 * shown.
 */
private fun optionFor(options: List<OptionItem>, days: Int): OptionItem =
    options.firstOrNull { it.key == RetentionPeriod.fromDays(days).days.toString() } ?: options.first()

/** Asks for confirmation when retention goes from off to a positive period;
 *  any other change applies immediately. */
private fun applyOrConfirm(
    pendingConfirm: androidx.compose.runtime.MutableState<PendingDestructiveChange?>,
    wasOff: Boolean,
    newDays: Int,
    apply: () -> Unit,
) {
    // Example: retention at 0 and the user picks 30, so wasOff is true and 30 > 0, and a dialog is
    // queued; picking 0, or moving from 7 to 30, runs apply at once.
    if (wasOff && newDays > 0) {
        // Only the message id and the apply closure are stored; nothing is written until the
        // dialog's confirm button runs the closure.
        pendingConfirm.value = PendingDestructiveChange(R.string.retention_confirm_message, apply)
    } else {
        apply()
    }
}

/**
 * Lays out the linked/unlinked age pickers, the capacity cap, an optional daily run time, and the
 * confirmation dialog for changes that turn a limit on.
 */
@Composable
fun RetentionPolicyRows(preferences: AppPreferences, updateTrigger: Int, actions: SettingsActions) {
    // Capacity cap value and its presets.
    val capBytes = remember(updateTrigger) { preferences.storageCapBytes }
    // Labels show whole gigabytes by integer division by 1024³, for example 2147483648 bytes gives
    // 2; 0 is labelled off.
    val capOptions = StorageCapPolicy.PRESET_BYTES.map { bytes ->
        val label = if (bytes == 0L) stringResource(R.string.storage_cap_off)
        else stringResource(R.string.storage_cap_gigabytes, bytes / (1024L * 1024L * 1024L))
        OptionItem(bytes.toString(), label)
    }

    // When linked, one picker drives both local and Drive days; when not, each has its own picker.
    val linked = remember(updateTrigger) { preferences.isRetentionLinked }
    val localDays = remember(updateTrigger) { preferences.retentionLocalDays }
    val driveDays = remember(updateTrigger) { preferences.retentionDriveDays }
    val options = RetentionPeriod.entries.map {
        OptionItem(it.days.toString(), stringResource(it.labelRes))
    }
    // Which destructive change awaits confirmation (null = none pending).
    val pendingConfirm = remember {
        mutableStateOf<PendingDestructiveChange?>(null)
    }

    SettingsToggleRow(
        title = stringResource(R.string.retention_linked_label),
        checked = linked,
        onCheckedChange = { nowLinked ->
            // Linking snaps both scopes to the current local value, confirmed when that turns Drive's on.
            if (nowLinked) {
                // Example: Drive at 0 and local at 30, so linking queues a dialog; with Drive
                // already above 0, or local at 0, linking applies at once and copies the local
                // value to Drive.
                applyOrConfirm(pendingConfirm, wasOff = driveDays == 0, newDays = localDays) {
                    actions.isRetentionLinked = true
                    actions.retentionDriveDays = localDays
                }
            } else {
                // Unlinking leaves both day counts as they are and never asks for confirmation.
                actions.isRetentionLinked = false
            }
        },
    )
    SettingsDivider()
    // Uses the local day count as the shared value, since linking copies local to Drive.
    if (linked) {
        DropdownRow {
            M3DropdownField(
                label = stringResource(R.string.retention_period_label),
                selected = optionFor(options, localDays),
                options = options,
                onSelected = { opt ->
                    val days = opt.key.toIntOrNull() ?: 0
                    applyOrConfirm(pendingConfirm, wasOff = localDays == 0 && driveDays == 0, newDays = days) {
                        // Both scopes get the same value so they stay equal while linked.
                        actions.retentionLocalDays = days
                        actions.retentionDriveDays = days
                    }
                },
            )
        }
    } else {
        // Independent pickers; each one's off-to-on check looks only at its own scope.
        DropdownRow {
            M3DropdownField(
                label = stringResource(R.string.retention_local_label),
                selected = optionFor(options, localDays),
                options = options,
                onSelected = { opt ->
                    val days = opt.key.toIntOrNull() ?: 0
                    applyOrConfirm(pendingConfirm, wasOff = localDays == 0, newDays = days) {
                        // Only local days change; Drive keeps its own value.
                        actions.retentionLocalDays = days
                    }
                },
            )
        }
        DropdownRow {
            M3DropdownField(
                label = stringResource(R.string.retention_drive_label),
                selected = optionFor(options, driveDays),
                options = options,
                onSelected = { opt ->
                    val days = opt.key.toIntOrNull() ?: 0
                    applyOrConfirm(pendingConfirm, wasOff = driveDays == 0, newDays = days) {
                        // Only Drive days change; local keeps its own value.
                        actions.retentionDriveDays = days
                    }
                },
            )
        }
    }

    // Capacity-cap selector, after the age periods.
    SettingsDivider()
    // Cap choices are keyed by the byte count as a string and compared against capBytes the same
    // way.
    WithInfo(
        label = stringResource(R.string.storage_cap_label),
        info = stringResource(R.string.storage_cap_caption),
    ) {
        DropdownRow {
            M3DropdownField(
                label = stringResource(R.string.storage_cap_label),
                selected = capOptions.firstOrNull { it.key == capBytes.toString() } ?: capOptions.first(),
                options = capOptions,
                onSelected = { opt ->
                    val newBytes = opt.key.toLongOrNull() ?: 0L
                    if (capBytes == 0L && newBytes > 0L) {
                        // Going from no cap to any cap waits for confirmation, shown with the
                        // cap-specific message in the same dialog the retention pickers use.
                        pendingConfirm.value = PendingDestructiveChange(R.string.storage_cap_confirm_message) {
                            actions.storageCapBytes = newBytes
                        }
                    } else {
                        // Lowering, raising or removing an existing cap, or keeping it off,
                        // applies immediately.
                        actions.storageCapBytes = newBytes
                    }
                },
            )
        }
    }
    // Caption repeats the info popup text as visible text under the picker.
    SettingsExplanation(stringResource(R.string.storage_cap_caption))

    // Reveal the run-time picker only when some retention or cap is configured.
    if (localDays > 0 || driveDays > 0 || capBytes > 0L) {
        // Uses the snapshot values, so the picker appears or disappears only after the next
        // updateTrigger change.
        SettingsDivider()
        // Hour and minute for the retention run, read per trigger like the other preferences.
        val hour   = remember(updateTrigger) { preferences.retentionTimeHour }
        val minute = remember(updateTrigger) { preferences.retentionTimeMinute }
        val hourOptions   = (0..23).map { h ->
            OptionItem(h.toString(), h.toString().padStart(2, '0'))
        }
        // Minutes are limited to quarter hours; a stored minute like 10 would display as 00
        // without being rewritten.
        val minuteOptions = listOf(0, 15, 30, 45).map { m ->
            OptionItem(m.toString(), m.toString().padStart(2, '0'))
        }
        // Plain heading above the two pickers, since the pickers reuse the generic hour and minute
        // labels from the schedule wizard.
        Text(
            text = stringResource(R.string.retention_time_label),
            modifier = Modifier.padding(start = 16.dp, top = 8.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
        )
        // A non-numeric key would store hour 0.
        DropdownRow {
            M3DropdownField(
                label = stringResource(R.string.wizard_schedule_hour_label),
                selected = hourOptions.firstOrNull { it.key == hour.toString() } ?: hourOptions.first(),
                options = hourOptions,
                onSelected = { actions.retentionTimeHour = it.key.toIntOrNull() ?: 0 },
            )
        }
        // Same fallback to 0 for the minute.
        DropdownRow {
            M3DropdownField(
                label = stringResource(R.string.wizard_schedule_minute_label),
                selected = minuteOptions.firstOrNull { it.key == minute.toString() } ?: minuteOptions.first(),
                options = minuteOptions,
                onSelected = { actions.retentionTimeMinute = it.key.toIntOrNull() ?: 0 },
            )
        }
    }

    // Shown whether or not any limit is set.
    ExplanationParagraph(stringResource(R.string.retention_description))

    // The dialog exists only while a change is pending; confirm runs the stored apply and clears
    // it, while cancel or outside dismiss clears it without writing anything.
    pendingConfirm.value?.let { change ->
        AlertDialog(
            onDismissRequest = { pendingConfirm.value = null },
            confirmButton = {
                TextButton(onClick = {
                    change.apply()
                    pendingConfirm.value = null
                }) { Text(stringResource(R.string.general_confirm)) }
            },
            dismissButton = {
                TextButton(onClick = { pendingConfirm.value = null }) {
                    // Cancel leaves preferences untouched, so the pickers keep showing their
                    // previous values.
                    Text(stringResource(R.string.general_cancel))
                }
            },
            title = { Text(stringResource(R.string.retention_confirm_title)) },
            text = { Text(stringResource(change.messageRes)) },
        )
    }
}
