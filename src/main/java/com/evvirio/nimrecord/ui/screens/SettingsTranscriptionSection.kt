/*
 * Builds the transcription and summaries block of the settings screen from a set of small
 * composables, each showing one group of rows. Every row composable reads its own values from
 * AppPreferences inside remember(updateTrigger), so a changed updateTrigger makes them re-read.
 * User changes go out through SettingsActions rather than back into the cached values. The mode
 * picker puts a confirmation dialog in front of some mode switches, and the language picker stores
 * automatic detection as a null language.
 */
package com.evvirio.nimrecord.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BatteryChargingFull
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Translate
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import com.evvirio.nimrecord.R
import com.evvirio.nimrecord.data.AppPreferences
import com.evvirio.nimrecord.data.TranscriptionMode
import com.evvirio.nimrecord.transcription.model.TranscriptionModel
import com.evvirio.nimrecord.ui.common.M3DropdownField
import com.evvirio.nimrecord.ui.common.OptionItem
import com.evvirio.nimrecord.ui.common.TranscriptionLabels
import com.evvirio.nimrecord.ui.common.TranscriptionTimeDialog
import com.evvirio.nimrecord.ui.common.formatRunTime
import com.evvirio.nimrecord.ui.viewmodels.SettingsActions

/**
 * Decimal megabyte, so 50,000,000 bytes counts as 50 MB rather than about 47.7 MiB.
 */
internal const val BYTES_PER_MB = 1_000_000L

/** Transcription & summaries section, composed of focused sub-composables. */
@Composable
internal fun TranscriptionSection(
    preferences: AppPreferences,
    updateTrigger: Int,
    actions: SettingsActions,
    expanded: Boolean,
    onToggle: () -> Unit,
    summaryRows: @Composable () -> Unit = {},
) {
    // The order of calls in this content lambda is the order the rows appear on screen, with
    // caller-supplied summary rows placed after all transcription rows.
    SettingsSection(
        title = stringResource(R.string.settings_section_transcription_and_summaries),
        expanded = expanded,
        onToggle = onToggle,
    ) {
        // Each child re-reads only the preferences it shows, so the same updateTrigger is passed
        // to all of them to keep them in step.
        TranscriptionScheduleRows(preferences, updateTrigger, actions)
        TranscriptionModelChoiceRow(preferences, updateTrigger, actions)
        TranscriptionLanguageRows(preferences, updateTrigger, actions)
        TranscriptionConfirmRow(preferences, updateTrigger, actions)
        TranscriptionModelDownloadRows(preferences, updateTrigger, actions)
        TranscriptionModeNote(preferences, updateTrigger)
        // Defaults to an empty lambda, so the section renders without summary rows when the caller
        // supplies none.
        summaryRows()
    }
}

/**
 * Run-mode pickers plus the schedule-only rows: time (Automatic), requires-charging
 * (any non-manual mode), and per-run batch limit (Automatic). Reads preference values
 * the same way the model/language rows do — keyed on `updateTrigger` to react to
 * external preference changes.
 */
@Composable
internal fun TranscriptionScheduleRows(
    preferences: AppPreferences,
    updateTrigger: Int,
    actions: SettingsActions,
) {
    // These values are cached until updateTrigger changes, so a setting written through actions
    // shows here only after the caller passes a new trigger value.
    val mode = remember(updateTrigger) { preferences.transcriptionMode }
    val hour = remember(updateTrigger) { preferences.transcriptionHour }
    val minute = remember(updateTrigger) { preferences.transcriptionMinute }
    val requiresCharging = remember(updateTrigger) { preferences.transcriptionRequiresCharging }
    val batchLimit = remember(updateTrigger) { preferences.transcriptionBatchLimit }
    // Not keyed on updateTrigger, so an open time dialog stays open across preference refreshes.
    var showTimePicker by remember { mutableStateOf(false) }

    // Mode selector — switching to another non-manual mode asks for confirmation first.
    TranscriptionModeField(mode = mode, onModeChange = { actions.setTranscriptionMode(it) })

    // Time row — only meaningful in Automatic mode.
    if (mode == TranscriptionMode.AUTOMATIC) {
        // Shows the stored hour and minute through formatRunTime, and tapping only opens the
        // dialog below.
        NavigationRow(
            icon = Icons.Filled.Schedule,
            title = stringResource(R.string.transcription_time_label),
            value = formatRunTime(hour, minute),
            onClick = { showTimePicker = true },
        )
        // Confirming writes the hour and the minute as two separate action calls and then closes
        // the dialog; dismissing closes it without writing anything.
        if (showTimePicker) {
            TranscriptionTimeDialog(
                initialHour = hour,
                initialMinute = minute,
                onDismiss = { showTimePicker = false },
                onConfirm = { newHour, newMinute ->
                    actions.setTranscriptionHour(newHour)
                    actions.setTranscriptionMinute(newMinute)
                    showTimePicker = false
                },
            )
        }
        // Each option key is the limit as a decimal string, and 0 gets the localized "no limit"
        // label instead of its digits, so 0 gives key "0" with that label while 10 gives key "10"
        // and label "10".
        val batchOptions = TranscriptionLabels.BATCH_LIMIT_OPTIONS.map { value ->
            OptionItem(
                value.toString(),
                if (value == 0) stringResource(R.string.transcription_batch_no_limit) else value.toString(),
            )
        }
        DropdownRow {
            // A stored limit that is not among the options selects the first option, and a key
            // that fails to parse is saved as 25.
            M3DropdownField(
                label = stringResource(R.string.transcription_batch_label),
                selected = batchOptions.firstOrNull { it.key == batchLimit.toString() }
                    ?: batchOptions.first(),
                options = batchOptions,
                onSelected = { actions.setTranscriptionBatchLimit(it.key.toIntOrNull() ?: 25) },
            )
        }
    }

    // Charging gate — applies in both Automatic and After each call.
    if (mode != TranscriptionMode.MANUAL) {
        // Shown for every mode except MANUAL, which here means AFTER_EACH_CALL and AUTOMATIC.
        SettingsToggleRow(
            title = stringResource(R.string.transcription_charging_title),
            checked = requiresCharging,
            onCheckedChange = { actions.setTranscriptionRequiresCharging(it) },
            icon = Icons.Filled.BatteryChargingFull,
            description = stringResource(R.string.transcription_charging_subtitle),
        )
    }
}

@Composable
internal fun TranscriptionModelChoiceRow(
    preferences: AppPreferences,
    updateTrigger: Int,
    actions: SettingsActions,
) {
    // The stored id is passed on unchecked, and TranscriptionModelField decides what to show when
    // it matches no model.
    val modelId = remember(updateTrigger) { preferences.transcriptionModelId }
    TranscriptionModelField(
        modelId = modelId,
        onModelChange = { actions.setTranscriptionModelId(it) },
    )
}

@Composable
internal fun TranscriptionLanguageRows(
    preferences: AppPreferences,
    updateTrigger: Int,
    actions: SettingsActions,
) {
    // Null means automatic detection, and TranscriptionLanguageField maps it to the "auto" option.
    val language = remember(updateTrigger) { preferences.transcriptionLanguage }
    val askLanguage = remember(updateTrigger) { preferences.transcriptionAskLanguage }
    TranscriptionLanguageField(
        language = language,
        onLanguageChange = {
            // Clear any summary language override before switching the transcription language.
            preferences.summaryLanguage = null
            actions.setTranscriptionLanguage(it)
        },
    )
    // Stored independently of the chosen language and changed only through its own action.
    SettingsToggleRow(
        title = stringResource(R.string.transcription_ask_language_title),
        checked = askLanguage,
        onCheckedChange = { actions.setTranscriptionAskLanguage(it) },
        icon = Icons.Filled.Translate,
        description = stringResource(R.string.transcription_ask_language_subtitle),
    )
}

@Composable
internal fun TranscriptionConfirmRow(
    preferences: AppPreferences,
    updateTrigger: Int,
    actions: SettingsActions,
) {
    // Cached like the other rows, so the switch shows a new value only after updateTrigger
    // changes.
    val confirmBeforeRun = remember(updateTrigger) { preferences.transcriptionConfirmBeforeRun }
    SettingsToggleRow(
        title = stringResource(R.string.transcription_confirm_title),
        checked = confirmBeforeRun,
        onCheckedChange = { actions.setTranscriptionConfirmBeforeRun(it) },
        icon = Icons.Filled.Schedule,
        description = stringResource(R.string.transcription_confirm_subtitle),
    )
}

@Composable
internal fun TranscriptionModelDownloadRows(
    preferences: AppPreferences,
    updateTrigger: Int,
    actions: SettingsActions,
) {
    val modelId = remember(updateTrigger) { preferences.transcriptionModelId }
    // An unknown or missing id falls back to TranscriptionModel.DEFAULT, so the download rows
    // always have a model to act on.
    val selectedModel = TranscriptionModel.fromId(modelId) ?: TranscriptionModel.DEFAULT
    // Passes updateTrigger on so the download, import and backup rows can refresh, and forwards
    // each of their callbacks to the matching SettingsActions method.
    TranscriptionModelRows(
        model = selectedModel,
        updateTrigger = updateTrigger,
        onDownload = actions::downloadTranscriptionModel,
        onCancel = actions::cancelTranscriptionModelDownload,
        onDelete = actions::deleteTranscriptionModel,
        onImport = { model, uri -> actions.importModel(model, uri) },
        onCancelImport = { model -> actions.cancelModelImport(model) },
        onBackup = { model, uri -> actions.backUpModel(model, uri) },
        onCancelBackup = { model -> actions.cancelModelBackup(model) },
    )
}

@Composable
internal fun TranscriptionModeNote(preferences: AppPreferences, updateTrigger: Int) {
    // Reads the mode separately from TranscriptionScheduleRows, and both use the same trigger so
    // they show the same mode.
    val mode = remember(updateTrigger) { preferences.transcriptionMode }
    ExplanationParagraph(stringResource(transcriptionModeNoteRes(mode)))
}

/**
 * The when has no else branch, so adding a TranscriptionMode value causes a compile error here
 * until a note is mapped for it.
 */
internal fun transcriptionModeNoteRes(mode: TranscriptionMode): Int = when (mode) {
    TranscriptionMode.MANUAL -> R.string.transcription_note_manual
    TranscriptionMode.AFTER_EACH_CALL -> R.string.transcription_note_after_each_call
    TranscriptionMode.AUTOMATIC -> R.string.transcription_note_automatic
}

@Composable
internal fun TranscriptionModelField(modelId: String, onModelChange: (String) -> Unit) {
    // Options follow the enum's declaration order and use the model id as the key.
    val modelOptions = TranscriptionModel.entries.map { model ->
        OptionItem(
            key = model.id,
            label = stringResource(TranscriptionLabels.titleOf(model)),
        )
    }
    DropdownRow {
        // An id with no matching option selects DEFAULT's option, and first with a predicate
        // throws if DEFAULT's id is not among the entries.
        M3DropdownField(
            label = stringResource(R.string.transcription_model_label),
            selected = modelOptions.firstOrNull { it.key == modelId }
                ?: modelOptions.first { it.key == TranscriptionModel.DEFAULT.id },
            options = modelOptions,
            onSelected = { onModelChange(it.key) },
        )
    }
}

@Composable
internal fun TranscriptionModeField(
    mode: TranscriptionMode,
    onModeChange: (TranscriptionMode) -> Unit,
) {
    // Keys come from TranscriptionMode.key, and fromKey turns a picked option back into a mode.
    val modeOptions = TranscriptionMode.entries.map { option ->
        OptionItem(
            key = option.key,
            label = stringResource(TranscriptionLabels.titleOf(option)),
        )
    }
    // Switching to a different non-manual mode changes when transcription runs, so it is
    // confirmed first; choosing Manual or the current mode applies immediately.
    var pendingAutoMode by remember { mutableStateOf<TranscriptionMode?>(null) }
    DropdownRow {
        M3DropdownField(
            label = stringResource(R.string.transcription_mode_label),
            selected = modeOptions.firstOrNull { it.key == mode.key } ?: modeOptions.first(),
            options = modeOptions,
            onSelected = { option ->
                val target = TranscriptionMode.fromKey(option.key)
                if (target != TranscriptionMode.MANUAL && target != mode) {
                    // The stored mode is left as it is while the dialog is open, so going from
                    // MANUAL to AUTOMATIC waits for confirmation, while picking MANUAL or
                    // re-picking the current mode calls onModeChange at once.
                    pendingAutoMode = target
                } else {
                    onModeChange(target)
                }
            },
        )
    }
    // Only the enable button applies the target, and both Cancel and dismissing outside the dialog
    // just clear the pending mode.
    pendingAutoMode?.let { target ->
        AlertDialog(
            onDismissRequest = { pendingAutoMode = null },
            icon = { Icon(Icons.Filled.BatteryChargingFull, contentDescription = null) },
            title = { Text(stringResource(R.string.transcription_auto_confirm_title)) },
            text = { Text(stringResource(R.string.transcription_auto_confirm_body)) },
            confirmButton = {
                TextButton(
                    onClick = {
                        onModeChange(target)
                        pendingAutoMode = null
                    },
                ) { Text(stringResource(R.string.transcription_auto_confirm_enable)) }
            },
            dismissButton = {
                TextButton(onClick = { pendingAutoMode = null }) {
                    Text(stringResource(R.string.dialog_action_cancel))
                }
            },
        )
    }
}

@Composable
internal fun TranscriptionLanguageField(language: String?, onLanguageChange: (String?) -> Unit) {
    // The null language code becomes the "auto" key, labels are resolved first so sorting can use
    // the localized text, and only then are the pairs wrapped as OptionItem.
    val languageOptions = TranscriptionLabels.LANGUAGE_OPTIONS.map { code ->
        (code ?: "auto") to stringResource(TranscriptionLabels.languageOf(code))
    }
        .let(TranscriptionLabels::sortLanguageOptions)
        .map { (key, label) ->
            OptionItem(key = key, label = label)
        }
    DropdownRow {
        // Null maps to "auto" when choosing the selected option, and picking "auto" maps back to
        // null, so automatic detection is always stored as null and never as the literal string.
        M3DropdownField(
            label = stringResource(R.string.transcription_language_label),
            selected = languageOptions.firstOrNull { it.key == (language ?: "auto") }
                ?: languageOptions.first(),
            options = languageOptions,
            onSelected = { selected ->
                onLanguageChange(selected.key.takeIf { it != "auto" })
            },
        )
        // Shown only while automatic detection is stored, and it sits inside the same dropdown row
        // so it appears directly under the picker.
        if (language == null) {
            HintText(stringResource(R.string.transcription_language_auto_hint))
        }
    }
}
