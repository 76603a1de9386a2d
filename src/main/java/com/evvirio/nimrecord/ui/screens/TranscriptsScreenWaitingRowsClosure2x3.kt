/*
 * Renders a transcript action button as a composable function object that binds this row's display
 * name into its generate, view and retry callbacks.
 */
package com.evvirio.nimrecord.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.evvirio.nimrecord.data.transcripts.TranscriptStatus
import com.evvirio.nimrecord.ui.common.TranscriptActionButton

// Action button for a row that has no transcript yet; both generate and retry start transcription.
internal class TranscriptsScreenWaitingRowsClosure2x3(
    private val onTranscribe: (String) -> Unit,
    private val displayName: String,
    private val onOpen: (String) -> Unit,
) : @Composable () -> Unit {

    /**
     * Lets the class stand in for a composable lambda.
     */
    @Composable
    override fun invoke() {
        // Each remember reuses its lambda until the callback or display name changes, so
        // recomposition passes the button the same instances.
        TranscriptActionButton(
            status = TranscriptStatus.NONE,
            onGenerateClick = remember(onTranscribe, displayName) { { onTranscribe(displayName) } },
            onViewClick = remember(onOpen, displayName) { { onOpen(displayName) } },
            onRetryClick = remember(onTranscribe, displayName) { { onTranscribe(displayName) } },
            percent = 0,
        )
    }
}
