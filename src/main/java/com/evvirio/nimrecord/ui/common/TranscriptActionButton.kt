package com.evvirio.nimrecord.ui.common

import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.evvirio.nimrecord.R
import com.evvirio.nimrecord.data.transcripts.TranscriptStatus

/** The one action a row's transcript [status] offers: transcribe, wait ([percent] while running), view or retry. */
@Composable
fun TranscriptActionButton(
    status: TranscriptStatus,
    onGenerateClick: () -> Unit,
    onViewClick: () -> Unit,
    onRetryClick: () -> Unit,
    percent: Int = 0,
) {
    when (status) {
        TranscriptStatus.NONE -> OutlinedButton(onClick = onGenerateClick) { Text(stringResource(R.string.transcript_action_transcribe)) }
        TranscriptStatus.QUEUED -> TextButton(onClick = onViewClick, enabled = false) { Text(stringResource(R.string.transcript_action_queued)) }
        TranscriptStatus.RUNNING -> TextButton(onClick = onViewClick, enabled = false) {
            Text(stringResource(R.string.transcript_action_running, percent))
        }
        TranscriptStatus.DONE -> FilledTonalButton(onClick = onViewClick) { Text(stringResource(R.string.transcript_action_view)) }
        TranscriptStatus.FAILED -> OutlinedButton(onClick = onRetryClick) { Text(stringResource(R.string.transcript_action_retry)) }
    }
}
