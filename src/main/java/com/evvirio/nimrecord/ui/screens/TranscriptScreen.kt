package com.evvirio.nimrecord.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.evvirio.nimrecord.R
import com.evvirio.nimrecord.data.ChannelMap
import com.evvirio.nimrecord.data.transcripts.LibraryRowActions
import com.evvirio.nimrecord.data.transcripts.TranscriptRepository
import com.evvirio.nimrecord.data.transcripts.TranscriptStatus
import com.evvirio.nimrecord.data.transcripts.db.TranscriptDatabase
import com.evvirio.nimrecord.data.transcripts.export.TranscriptFormat
import com.evvirio.nimrecord.data.waveform.RecordingExtrasRepository
import com.evvirio.nimrecord.summary.SummaryBlocker
import com.evvirio.nimrecord.summary.SummaryScheduler
import com.evvirio.nimrecord.ui.common.CvPrimaryButton
import com.evvirio.nimrecord.ui.common.CvScaffold
import com.evvirio.nimrecord.ui.common.SummaryCardState
import com.evvirio.nimrecord.ui.common.TranscriptActionButton
import com.evvirio.nimrecord.ui.common.rememberNoteDraft
import com.evvirio.nimrecord.ui.common.rememberSummaryCardState

/**
 * The transcript view of [displayName]: its note, then the transcript's lines with times and speakers, or where
 * its transcription stands. Its menu shares, saves and deletes the transcript as a library row's does.
 */
@Composable
fun TranscriptScreen(
    displayName: String,
    title: String,
    speakers: LibrarySpeakerLabels,
    hasRecording: Boolean,
    onBack: () -> Unit,
    onRetry: (String) -> Unit,
    onOpenAudio: (String) -> Unit,
    onShare: (String) -> Unit,
    onSave: (String, TranscriptFormat) -> Unit,
    onDelete: (String) -> Unit,
    onNoteChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val read by remember(displayName) { TranscriptRepository.transcript(context, displayName) }
        .collectAsState(TranscriptRepository.TranscriptRead.Read(null))
    val stored by remember(displayName) { RecordingExtrasRepository.dao(context).observeNote(displayName) }.collectAsState(null)
    val map by produceState(ChannelMap.UNKNOWN, displayName) {
        value = ChannelMap.fromKey(TranscriptDatabase.get(context).speakerTurnsDao().turnsFor(displayName)?.observedMap)
    }
    val note = rememberNoteDraft(stored?.text.orEmpty(), displayName, onNoteChange)
    val entry = read.transcript?.transcript
    val status = TranscriptStatus.of(entry?.state)
    CvScaffold(title = title, modifier = modifier, subtitle = entry?.language, onBack = onBack) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    if (hasRecording) {
                        CvPrimaryButton(stringResource(R.string.transcript_view_play), { onOpenAudio(displayName) }, leadingIcon = Icons.Default.PlayArrow)
                    }
                    Row(Modifier.weight(1f), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
                        if (status != TranscriptStatus.DONE) {
                            TranscriptActionButton(status, { onRetry(displayName) }, {}, { onRetry(displayName) })
                        }
                        LibraryRowMenu(
                            LibraryRowActions.forTranscript(entry?.state, hasRecording),
                            LibraryRowActions.formatsFor(LibraryRowActions.Page.Transcripts),
                            { onShare(displayName) }, { onSave(displayName, it) }, { onDelete(displayName) },
                        )
                    }
                }
            }
            item {
                OutlinedTextField(
                    value = note.text,
                    onValueChange = note::onChange,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.playback_note_title)) },
                )
            }
            if (status == TranscriptStatus.DONE && !read.transcript?.segments.isNullOrEmpty()) item { SummaryCard(displayName) }
            entry?.errorMessage?.takeIf { status == TranscriptStatus.FAILED }?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
            if (status == TranscriptStatus.DONE && read.transcript?.segments.isNullOrEmpty()) {
                item { Text(stringResource(R.string.transcript_view_empty)) }
            }
            items(read.transcript?.segments.orEmpty().sortedBy { it.startMs }, key = { it.id }) { segment ->
                Row {
                    Text(clockOf(segment.startMs), Modifier.padding(end = 8.dp), style = MaterialTheme.typography.labelMedium)
                    val who = speakers.labelOf(segment.speaker, map)
                    Text(if (who != null) "$who: ${segment.text.trim()}" else segment.text.trim())
                }
            }
        }
    }
}

/** The call's summary as [rememberSummaryCardState] follows it: offered, being written, ready, failed or blocked. */
@Composable
private fun SummaryCard(displayName: String) {
    val context = LocalContext.current
    val card by rememberSummaryCardState(displayName)
    when (val c = card) {
        is SummaryCardState.Ready -> Text(c.summary.summary, style = MaterialTheme.typography.bodyLarge)
        is SummaryCardState.Running -> Text(stringResource(R.string.home_summary_percent, c.percent))
        is SummaryCardState.Blocked -> Text(stringResource(if (c.blocker == SummaryBlocker.MODEL_MISSING) R.string.summary_card_no_model else R.string.summary_card_waiting))
        SummaryCardState.Offered, SummaryCardState.Failed -> TextButton(onClick = { SummaryScheduler.enqueue(context, displayName) }) {
            Text(stringResource(if (c == SummaryCardState.Failed) R.string.home_summary_retry else R.string.summary_card_summarise))
        }
    }
}

private fun clockOf(ms: Long): String = "%02d:%02d".format(ms / 60_000, ms / 1000 % 60)
