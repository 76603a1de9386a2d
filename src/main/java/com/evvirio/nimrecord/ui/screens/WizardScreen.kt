/*
 * Runs a multi-step setup flow in Compose that shows one settings step at a time, with a header,
 * the controls for the current step and a Back/Next bar. WizardScreen builds the step list from
 * the storage target and the privileged mode, then keeps the position as a saveable index that is
 * clamped to that list. Settings are read directly from viewModel.preferences and cached with
 * remember keyed on updateTrigger, so each new trigger value from the view model makes them be
 * read again. Only the storage step can hold back Next, and after the last step the view model's
 * finish runs before onFinished.
 */
package com.evvirio.nimrecord.ui.screens

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Done
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.runtime.collectAsState
import com.evvirio.nimrecord.R
import com.evvirio.nimrecord.data.StorageTarget
import com.evvirio.nimrecord.system.PersistentFolderPickerContract
import com.evvirio.nimrecord.system.takePersistableFolderPermission
import com.evvirio.nimrecord.system.storage.SafHelper
import com.evvirio.nimrecord.ui.common.CvPrimaryButton
import com.evvirio.nimrecord.ui.common.CvScaffold
import com.evvirio.nimrecord.ui.common.CvSecondaryButton
import com.evvirio.nimrecord.ui.viewmodels.WizardViewModel

/**
 * Setup wizard that walks through the essential settings one step at a time.
 */
@Composable
fun WizardScreen(
    onFinished: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: WizardViewModel = viewModel(),
) {
    val context = LocalContext.current
    // Each new value of this flow invalidates every remember(updateTrigger) block below, so the
    // preferences are read again. Without a new trigger value, changes written to preferences
    // would not reach the screen.
    val updateTrigger by viewModel.updateTrigger.collectAsState()

    // A null result changes nothing. Cloud folders are turned away with a toast, so no permission
    // is taken and no URI is stored for them.
    val recordingFolderPicker = rememberLauncherForActivityResult(PersistentFolderPickerContract()) { uri ->
        if (uri != null) {
            if (SafHelper.isCloudFolder(uri)) {
                Toast.makeText(context, context.getString(R.string.folder_cloud_rejected), Toast.LENGTH_LONG).show()
            } else {
                // The persistable grant is taken before the URI reaches the view model, so the
                // stored URI already carries its permission when settings are refreshed.
                takePersistableFolderPermission(context, uri)
                viewModel.setRecordingFolderUri(uri)
            }
        }
    }
    // Unlike the recording folder picker, this picker has no cloud check, so any folder the picker
    // returns is accepted.
    val driveFolderPicker = rememberLauncherForActivityResult(PersistentFolderPickerContract()) { uri ->
        if (uri != null) {
            takePersistableFolderPermission(context, uri)
            viewModel.setDriveFolderUri(uri)
        }
    }

    // Each value below is a snapshot of preferences that is refreshed only when updateTrigger
    // changes.
    val storageTarget = remember(updateTrigger) { viewModel.preferences.storageTarget }
    val recordingFolderLabel = remember(updateTrigger) {
        // A null label counts as "no folder chosen" in canAdvanceFrom, so a stored URI whose name
        // cannot be read still blocks the storage step.
        SafHelper.getFolderDisplayNameOrNull(context, viewModel.preferences.recordingFolderUri)
    }
    val driveFolderLabel = remember(updateTrigger) {
        SafHelper.getFolderDisplayNameOrNull(context, viewModel.preferences.driveFolderUri)
    }
    val scheduleMode = remember(updateTrigger) { viewModel.preferences.syncScheduleMode }
    val syncHour = remember(updateTrigger) { viewModel.preferences.syncTimeHour }
    val syncMinute = remember(updateTrigger) { viewModel.preferences.syncTimeMinute }
    val syncDayOfWeek = remember(updateTrigger) { viewModel.preferences.syncDayOfWeek }
    val carrierRecording = remember(updateTrigger) { viewModel.preferences.isCarrierRecordingEnabled }
    val autoRecordIncoming = remember(updateTrigger) { viewModel.preferences.isAutoRecordIncomingEnabled }
    val autoRecordOutgoing = remember(updateTrigger) { viewModel.preferences.isAutoRecordOutgoingEnabled }
    val audioCodec = remember(updateTrigger) { viewModel.preferences.audioCodec }
    val audioBitRate = remember(updateTrigger) { viewModel.preferences.audioBitRate }
    val fileNameTemplate = remember(updateTrigger) { viewModel.preferences.fileNameTemplate }

    // Both DRIVE and BOTH count as using Drive. This adds the SCHEDULE step and requires a Drive
    // folder before leaving STORAGE.
    val usesDrive = storageTarget == StorageTarget.DRIVE || storageTarget == StorageTarget.BOTH
    // The reliability step is only offered when the privileged mode doesn't need Shizuku.
    val usesEmbeddedAdb = remember { !viewModel.preferences.privilegedMode.needsShizuku }
    // The list is rebuilt only when usesDrive changes, because usesEmbeddedAdb is fixed for the
    // life of this composition.
    val steps = remember(usesDrive) { wizardSteps(usesDrive, usesEmbeddedAdb) }
    var stepIndex by rememberSaveable { mutableIntStateOf(0) }
    // This clamps a saved index that may not fit the current list. For example, a saved 6 with a
    // 6-step list (lastIndex 5) becomes 5. The list always holds at least five steps, so the range
    // is never empty.
    val safeIndex = stepIndex.coerceIn(0, steps.lastIndex)
    val currentStep = steps[safeIndex]
    // The Drive check passes as true when Drive is not used. A local-only target therefore needs
    // only a recording folder.
    val canAdvance = canAdvanceFrom(currentStep, recordingFolderLabel != null, !usesDrive || driveFolderLabel != null)
    val isLastStep = safeIndex == steps.lastIndex

    CvScaffold(
        title = stringResource(R.string.app_name),
        modifier = modifier.fillMaxSize(),
        bottomBar = {
            WizardBottomBar(
                isFirstStep = safeIndex == 0,
                isLastStep = isLastStep,
                canAdvance = canAdvance,
                onBack = { if (safeIndex > 0) stepIndex = safeIndex - 1 },
                onNext = {
                    if (isLastStep) {
                        // Settings are finalised in the view model before the caller is told, so
                        // the caller only ever sees a finished wizard.
                        viewModel.finish()
                        onFinished()
                    } else {
                        // This advances from the clamped index rather than the raw saved one, so
                        // Next always moves to the step after the one on screen.
                        stepIndex = safeIndex + 1
                    }
                },
            )
        },
    ) { innerPadding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                start = 20.dp,
                end = 20.dp,
                top = innerPadding.calculateTopPadding() + 4.dp,
                bottom = innerPadding.calculateBottomPadding() + 24.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The header sits outside the CompositionLocalProvider below, so it does not see the
            // info-description flag. Step numbers shown to the user start at 1.
            item {
                WizardHeader(
                    stepNumber = safeIndex + 1,
                    stepCount = steps.size,
                    title = stringResource(stepTitleRes(currentStep)),
                    line = stringResource(stepLineRes(currentStep)),
                    explanation = stepInfo(currentStep),
                )
            }
            item {
                // Every step composable inside this block reads LocalSettingsDescriptionsAsInfo as
                // true.
                CompositionLocalProvider(LocalSettingsDescriptionsAsInfo provides true) {
                    when (currentStep) {
                        // Each callback is wrapped in remember(viewModel), so the same instance is
                        // reused across recompositions while the view model stays the same. Each
                        // folder picker receives the URI that is currently stored as its launch
                        // input.
                        WizardStep.STORAGE -> StorageStep(
                            storageTarget = storageTarget,
                            recordingFolderLabel = recordingFolderLabel,
                            driveFolderLabel = driveFolderLabel,
                            usesDrive = usesDrive,
                            onStorageTargetChanged = remember(viewModel) { WizardScreenWizardScreenClosure2x1x1x2x1x1x1(viewModel) },
                            onPickRecordingFolder = { recordingFolderPicker.launch(viewModel.preferences.recordingFolderUri) },
                            onPickDriveFolder = { driveFolderPicker.launch(viewModel.preferences.driveFolderUri) },
                        )
                        WizardStep.SCHEDULE -> ScheduleStep(
                            scheduleMode = scheduleMode,
                            syncHour = syncHour,
                            syncMinute = syncMinute,
                            syncDayOfWeek = syncDayOfWeek,
                            onScheduleModeChanged = remember(viewModel) { WizardScreenWizardScreenClosure2x1x1x2x1x4x1(viewModel) },
                            onSyncHourChanged = remember(viewModel) { WizardScreenWizardScreenClosure2x1x1x2x1x5x1(viewModel) },
                            onSyncMinuteChanged = remember(viewModel) { WizardScreenWizardScreenClosure2x1x1x2x1x6x1(viewModel) },
                            onSyncDayOfWeekChanged = remember(viewModel) { WizardScreenWizardScreenClosure2x1x1x2x1x7x1(viewModel) },
                        )
                        WizardStep.AUTO_RECORD -> AutoRecordStep(
                            carrier = carrierRecording,
                            incoming = autoRecordIncoming,
                            outgoing = autoRecordOutgoing,
                            onCarrierChange = remember(viewModel) { WizardScreenWizardScreenClosure2x1x1x2x1x8x1(viewModel) },
                            onIncomingChange = remember(viewModel) { WizardScreenWizardScreenClosure2x1x1x2x1x9x1(viewModel) },
                            onOutgoingChange = remember(viewModel) { WizardScreenWizardScreenClosure2x1x1x2x1x10x1(viewModel) },
                        )
                        WizardStep.RELIABILITY -> ReliabilityStep()
                        WizardStep.EXPERIMENTAL -> ExperimentalStep()
                        WizardStep.UPDATES -> UpdatesStep()
                        WizardStep.AUDIO -> AudioStep(
                            audioCodec = audioCodec,
                            audioBitRate = audioBitRate,
                            onAudioCodecChanged = remember(viewModel) { WizardScreenWizardScreenClosure2x1x1x2x1x11x1(viewModel) },
                            onAudioBitRateChanged = remember(viewModel) { WizardScreenWizardScreenClosure2x1x1x2x1x12x1(viewModel) },
                        )
                        // updateTrigger is passed on as a version number, so this step can notice
                        // when settings have changed.
                        WizardStep.FILE_NAME -> FileNameStep(
                            template = fileNameTemplate,
                            settingsVersion = updateTrigger,
                            onSelectTemplate = remember(viewModel) { WizardScreenWizardScreenClosure2x1x1x2x1x13x1(viewModel) },
                        )
                        // The trigger and the five remembered callbacks are passed by position, so
                        // their order must match the parameters of ModelsStep.
                        WizardStep.TRANSCRIPTION -> ModelsStep(
                            updateTrigger,
                            remember(viewModel) { WizardScreenWizardScreenClosure2x1x1x2x1x14x1(viewModel) },
                            remember(viewModel) { WizardScreenWizardScreenClosure2x1x1x2x1x15x1(viewModel) },
                            remember(viewModel) { WizardScreenWizardScreenClosure2x1x1x2x1x16x1(viewModel) },
                            remember(viewModel) { WizardScreenWizardScreenClosure2x1x1x2x1x17x1(viewModel) },
                            remember(viewModel) { WizardScreenWizardScreenClosure2x1x1x2x1x18x1(viewModel) },
                        )
                    }
                }
            }
        }
    }
}

/**
 * The steps come in a fixed order and number from five to seven. For example, usesDrive=false and
 * usesEmbeddedAdb=true gives STORAGE, AUTO_RECORD, RELIABILITY, AUDIO, FILE_NAME and
 * TRANSCRIPTION, which is six steps.
 */
internal fun wizardSteps(usesDrive: Boolean, usesEmbeddedAdb: Boolean): List<WizardStep> =
    buildList {
        add(WizardStep.STORAGE)
        if (usesDrive) add(WizardStep.SCHEDULE)
        add(WizardStep.AUTO_RECORD)
        if (usesEmbeddedAdb) add(WizardStep.RELIABILITY)
        add(WizardStep.AUDIO)
        add(WizardStep.FILE_NAME)
        add(WizardStep.TRANSCRIPTION)
    }

/**
 * Only STORAGE can block Next, and only when a required folder is missing. Every other step always
 * allows advancing.
 */
internal fun canAdvanceFrom(
    step: WizardStep,
    hasRecordingFolder: Boolean,
    hasDriveFolder: Boolean,
): Boolean = when (step) {
    WizardStep.STORAGE -> hasRecordingFolder && hasDriveFolder
    else -> true
}

/**
 * Large onboarding header with a segmented progress bar: each step fills its segment in the
 * primary color as you advance.
 */
@Composable
private fun WizardHeader(
    stepNumber: Int,
    stepCount: Int,
    title: String,
    line: String,
    explanation: String?,
) {
    Column {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // String.uppercase() uses locale-invariant rules, so the eyebrow is uppercased the
            // same way in every language.
            Text(
                text = stringResource(R.string.wizard_ui_eyebrow).uppercase(),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.primary,
            )
            // The weighted spacer takes up the free width, which pushes the step counter to the
            // right edge.
            Spacer(Modifier.weight(1f))
            Text(
                text = stringResource(R.string.wizard_step_of, stepNumber, stepCount),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Spacer(Modifier.height(10.dp))
        // stepNumber is 1-based, which matches the segment numbering in SegmentedProgress.
        SegmentedProgress(current = stepNumber, total = stepCount)
        Spacer(Modifier.height(20.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = title,
                style = MaterialTheme.typography.headlineLarge,
                color = MaterialTheme.colorScheme.onBackground,
                modifier = Modifier.weight(1f),
            )
            // The info button appears only when stepInfo produced non-blank text, so an empty
            // subtitle resource hides it.
            if (!explanation.isNullOrBlank()) {
                SettingsInfoButton(title = title, description = explanation)
            }
        }
        Spacer(Modifier.height(6.dp))
        Text(
            text = line,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** Combines the step's lead summary with optional contextual help, keeping step functions focused on controls. */
@Composable
private fun stepInfo(step: WizardStep): String? {
    // The subtitle is always included. Three steps add a second, contextual note to it through
    // joinExplanations.
    val base = stringResource(stepSubtitleRes(step))
    return when (step) {
        WizardStep.STORAGE -> joinExplanations(base, stringResource(R.string.wizard_storage_drive_note))
        WizardStep.SCHEDULE -> joinExplanations(base, stringResource(R.string.wizard_schedule_immediate_note))
        WizardStep.TRANSCRIPTION -> joinExplanations(base, stringResource(R.string.wizard_transcription_background_note))
        else -> base
    }
}

/** Progress indicator: one pill per step; steps up to [current] use the primary color, the rest a subtle track. */
@Composable
private fun SegmentedProgress(current: Int, total: Int) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Segments are numbered from 1, and a total of 0 draws nothing.
        for (step in 1..total) {
            // With current=3 and total=7, segments 1 to 3 are drawn in the primary color and
            // segments 4 to 7 in the track color.
            val color = if (step <= current) {
                MaterialTheme.colorScheme.primary
            } else {
                MaterialTheme.colorScheme.surfaceContainerHighest
            }
            // Each segment animates its own color toward the new target when the step changes. The
            // label includes the step number so each animation can be told apart.
            val animated by animateColorAsState(targetValue = color, label = "wizardSegment$step")
            // Equal weights divide the row width evenly among all segments after the 6 dp gaps.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(5.dp)
                    .clip(CircleShape)
                    .background(animated),
            )
        }
    }
}

/**
 * Bottom bar with Back and the primary Next/Finish action; both buttons share the width equally.
 */
@Composable
private fun WizardBottomBar(
    isFirstStep: Boolean,
    isLastStep: Boolean,
    canAdvance: Boolean,
    onBack: () -> Unit,
    onNext: () -> Unit,
) {
    // navigationBarsPadding keeps the buttons clear of the system navigation bar.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 20.dp, vertical = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Back is left out on the first step, so the primary button takes the whole row there.
        if (!isFirstStep) {
            CvSecondaryButton(
                text = stringResource(R.string.wizard_back),
                onClick = onBack,
                modifier = Modifier.weight(1f),
            )
        }
        // Disabling the button here is the only thing that enforces canAdvance. onNext itself does
        // not check it again.
        CvPrimaryButton(
            text = stringResource(if (isLastStep) R.string.wizard_finish else R.string.wizard_next),
            onClick = onNext,
            enabled = canAdvance,
            modifier = Modifier.weight(1f),
            leadingIcon = if (isLastStep) Icons.Filled.Done else Icons.AutoMirrored.Filled.ArrowForward,
        )
    }
}

/**
 * This when has no else branch, so a new WizardStep value must be mapped here, as in the two
 * functions below, before the code compiles.
 */
private fun stepTitleRes(step: WizardStep): Int = when (step) {
    WizardStep.STORAGE -> R.string.wizard_storage_title
    WizardStep.SCHEDULE -> R.string.wizard_schedule_title
    WizardStep.AUTO_RECORD -> R.string.wizard_auto_record_title
    WizardStep.RELIABILITY -> R.string.wizard_reliability_title
    WizardStep.EXPERIMENTAL -> R.string.wizard_experimental_title
    WizardStep.UPDATES -> R.string.wizard_updates_title
    WizardStep.AUDIO -> R.string.wizard_audio_title
    WizardStep.FILE_NAME -> R.string.wizard_filename_title
    WizardStep.TRANSCRIPTION -> R.string.wizard_transcription_title
}

/**
 * Only stepInfo reads these subtitles, where they become the header's info text rather than
 * visible text.
 */
private fun stepSubtitleRes(step: WizardStep): Int = when (step) {
    WizardStep.STORAGE -> R.string.wizard_storage_subtitle
    WizardStep.SCHEDULE -> R.string.wizard_schedule_subtitle
    WizardStep.AUTO_RECORD -> R.string.wizard_auto_record_subtitle
    WizardStep.RELIABILITY -> R.string.wizard_reliability_subtitle
    WizardStep.EXPERIMENTAL -> R.string.wizard_experimental_subtitle
    WizardStep.UPDATES -> R.string.wizard_updates_subtitle
    WizardStep.AUDIO -> R.string.wizard_audio_subtitle
    WizardStep.FILE_NAME -> R.string.wizard_filename_subtitle
    WizardStep.TRANSCRIPTION -> R.string.wizard_transcription_subtitle
}

/**
 * These strings are the short line shown under the header title.
 */
private fun stepLineRes(step: WizardStep): Int = when (step) {
    WizardStep.STORAGE -> R.string.wizard_storage_line
    WizardStep.SCHEDULE -> R.string.wizard_schedule_line
    WizardStep.AUTO_RECORD -> R.string.wizard_auto_record_line
    WizardStep.RELIABILITY -> R.string.wizard_reliability_line
    WizardStep.EXPERIMENTAL -> R.string.wizard_experimental_line
    WizardStep.UPDATES -> R.string.wizard_updates_line
    WizardStep.AUDIO -> R.string.wizard_audio_line
    WizardStep.FILE_NAME -> R.string.wizard_filename_line
    WizardStep.TRANSCRIPTION -> R.string.wizard_transcription_line
}
