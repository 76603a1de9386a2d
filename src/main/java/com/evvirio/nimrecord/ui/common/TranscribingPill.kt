/*
 * Watches the sweep and on-demand transcription works in WorkManager, picks one work record and
 * turns its progress data into a TranscribingPillState. That state drives a small clickable pill
 * and a bottom sheet. rememberTranscribingPillState holds the state, and toPillState does the
 * mapping. TranscribingPill renders the state and label picks its text. TranscribingSheet takes
 * the same state plus the recordings list to show the current item and how many are left, and its
 * stop button launches a coroutine with the context before calling onStopped.
 */
package com.evvirio.nimrecord.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.evvirio.nimrecord.R
import com.evvirio.nimrecord.data.recordings.RecordingsRepository
import com.evvirio.nimrecord.transcription.TranscriptionScheduler
import com.evvirio.nimrecord.transcription.TranscriptionWorker
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * Observes the sweep and the on-demand transcription work and maps them to the pill's state.
 */
@Composable
fun rememberTranscribingPillState(): State<TranscribingPillState> {
    val context = LocalContext.current
    // Keyed on the context, so recompositions reuse one WorkManager instance instead of looking it
    // up again.
    val workManager = remember(context) { WorkManager.getInstance(context) }
    // The value starts as Hidden. The producer coroutine restarts when workManager changes and is
    // cancelled when the caller leaves composition.
    return produceState<TranscribingPillState>(TranscribingPillState.Hidden, workManager) {
        val sweeps = workManager.getWorkInfosForUniqueWorkFlow(TranscriptionScheduler.SWEEP)
        val manuals = workManager.getWorkInfosForUniqueWorkFlow(TranscriptionScheduler.NOW)
        // A unique work keeps its finished runs: each list's run in progress (running, else queued) stands for it.
        fun List<WorkInfo>.current() = firstOrNull { it.state == WorkInfo.State.RUNNING }
            ?: firstOrNull { it.state == WorkInfo.State.ENQUEUED } ?: firstOrNull()
        // combine emits only after both flows have emitted once, then again whenever either one
        // changes.
        combine(sweeps, manuals) { sweepInfos, manualInfos ->
            val sweep = sweepInfos.current()
            val manual = manualInfos.current()
            // A running side always wins over a queued one.
            when {
                // Example: sweep ENQUEUED and manual RUNNING gives manual. Sweep SUCCEEDED and
                // manual with no records gives null, which becomes Hidden. Sweep with no records
                // and manual SUCCEEDED falls to the else branch, giving the finished manual
                // record. A BLOCKED sweep also falls to the else branch.
                sweep?.state == WorkInfo.State.RUNNING -> sweep
                manual?.state == WorkInfo.State.RUNNING -> manual
                // Neither running: show what is still waiting.
                sweep?.state == WorkInfo.State.ENQUEUED -> sweep
                manual?.state == WorkInfo.State.ENQUEUED -> manual
                // Both finished: show neither.
                sweep != null && sweep.state.isFinished && (manual == null || manual.state.isFinished) -> null
                else -> sweep ?: manual
            }.toPillState()
        }.collect { value = it }
    }
}

/** Maps a work record to the pill state; no record means the pill is hidden. */
internal fun WorkInfo?.toPillState(): TranscribingPillState {
    // A null record always maps to Hidden without reading any progress.
    if (this == null) return TranscribingPillState.Hidden
    // Keys missing from the progress data read as 0 for the integers and null for the current
    // name, so an early update with no progress yet still maps.
    val p = progress
    return TranscribingPillState.from(
        isRunning = state == WorkInfo.State.RUNNING,
        completed = p.getInt(TranscriptionWorker.KEY_COMPLETED, 0),
        total = p.getInt(TranscriptionWorker.KEY_TOTAL, 0),
        current = p.getString(TranscriptionWorker.KEY_CURRENT),
        percent = p.getInt(TranscriptionWorker.KEY_PERCENT, 0),
    )
}

/**
 * The pill: a tinted, clickable surface with a spinner and a progress label.
 */
@Composable
fun TranscribingPill(state: TranscribingPillState, onClick: () -> Unit) {
    // Hidden renders nothing, so callers can place the pill without checking the state first.
    if (state == TranscribingPillState.Hidden) return
    val accent = MaterialTheme.colorScheme.primary
    // Passing onClick makes the whole rounded surface clickable. Its tint is the primary colour at
    // 12% alpha.
    Surface(
        onClick = onClick,
        shape = CircleShape,
        color = accent.copy(alpha = 0.12f),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // No progress value is passed, so the spinner is indeterminate. The percentage shows
            // only in the text.
            CircularProgressIndicator(
                modifier = Modifier.size(13.dp),
                strokeWidth = 2.dp,
                color = accent,
                trackColor = accent.copy(alpha = 0.2f),
            )
            Spacer(Modifier.width(6.dp))
            // label is composable because it reads string resources.
            Text(label(state), style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Medium, color = accent)
        }
    }
}

/**
 * What the pill says: the progress of the current pass, with the queue position on a batch.
 */
@Composable
private fun label(state: TranscribingPillState): String = when (state) {
    is TranscribingPillState.Single ->
        if (state.percent > 0) stringResource(R.string.transcribing_pill_percent, state.percent) else stringResource(R.string.transcribing_pill_working)
    is TranscribingPillState.Batch -> when {
        // A percent of 0 means none is shown. Example: position 2, total 5, percent 40 passes the
        // format arguments (2, 5, 40). With percent 0, only (2, 5) are passed.
        state.percent > 0 -> stringResource(R.string.transcribing_pill_progress_percent, state.position, state.total, state.percent)
        else -> stringResource(R.string.transcribing_pill_progress, state.position, state.total)
    }
    // Hidden never reaches this branch from the pill, which returns early, but the when must still
    // cover it.
    TranscribingPillState.Hidden, TranscribingPillState.Starting -> stringResource(R.string.transcribing_pill_working)
}

/**
 * The sheet the pill opens — what is being transcribed now, what is left, and a stop button.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TranscribingSheet(
    state: TranscribingPillState,
    recordings: List<RecordingsRepository.RecordingItem>,
    onDismiss: () -> Unit,
    onStopped: () -> Unit,
) {
    val context = LocalContext.current
    // skipPartiallyExpanded makes the sheet open straight to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Only Single and Batch carry a current name. Every other state yields null, and the sheet
    // then shows the starting text.
    val currentName = when (state) {
        is TranscribingPillState.Single -> state.current
        is TranscribingPillState.Batch -> state.current
        else -> null
    }
    // The display name is mapped to a label through RecordingLabel using the recordings list
    // passed in.
    val currentLabel = currentName?.let { RecordingLabel.forDisplayName(recordings, it) }
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        Column(
            modifier = Modifier
                .padding(horizontal = 24.dp, vertical = 8.dp),
        ) {
            Text(stringResource(R.string.transcribing_sheet_title), style = MaterialTheme.typography.titleMedium)
            Text(
                currentLabel ?: stringResource(R.string.transcribing_sheet_starting),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // For a batch, remaining is total minus position, clamped at 0. Example: total 5 and
            // position 2 gives 3, and a position past the total gives 0.
            if (state is TranscribingPillState.Batch) {
                Text(
                    stringResource(R.string.transcribing_sheet_remaining, (state.total - state.position).coerceAtLeast(0)),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.End,
        ) {
            // This scope belongs to the sheet's composition, so a job launched from it is
            // cancelled when the sheet leaves composition.
            val scope = rememberCoroutineScope()
            // The coroutine is launched with the context, and onStopped runs straight away without
            // waiting for it to finish.
            TextButton(onClick = {
                scope.launch(block = TranscribingPillTranscribingSheetClosure1x2x1x1x1(context))
                onStopped()
            }) { Text(stringResource(R.string.transcribing_pill_stop)) }
        }
    }
}
