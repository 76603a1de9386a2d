/*
 * Composes a transcript row's status button, reading the entry's percent on each composition and
 * binding the retry callback and the optional open callback to the entry's display name.
 */
package com.evvirio.nimrecord.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.evvirio.nimrecord.data.transcripts.TranscriptStatus
import com.evvirio.nimrecord.data.transcripts.db.TranscriptEntry
import com.evvirio.nimrecord.ui.common.TranscriptActionButton

/** Status action button for a transcript row, showing the row's current percentage. */
internal class TranscriptsScreenTranscriptRowsClosure2x4(
    private val percentFor: (String) -> Int,
    private val entry: TranscriptEntry,
    private val status: TranscriptStatus,
    private val onRetry: (String) -> Unit,
    private val onOpen: ((String) -> Unit)?,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // This value is not remembered, so every recomposition queries percentFor afresh.
        val pct = percentFor(entry.displayName)
        val onRetryClick = remember(onRetry, entry) { { onRetry(entry.displayName) } }
        // When onOpen is null the click does nothing; the explicit type keeps the lambda () ->
        // Unit even though the safe call yields Unit?.
        val onOpenClick = remember<() -> Unit>(onOpen, entry) { { onOpen?.invoke(entry.displayName) } }
        val onRetryMenu = remember(onRetry, entry) { { onRetry(entry.displayName) } }
        TranscriptActionButton(
            status,
            onRetryClick,
            onOpenClick,
            onRetryMenu,
            percent = pct,
        )
    }
}
