/*
 * Wraps selection.onToggle into a no-argument callback that toggles the captured entry's
 * displayName on each call.
 */
package com.evvirio.nimrecord.ui.screens

import com.evvirio.nimrecord.data.transcripts.db.TranscriptEntry

internal class TranscriptsScreenTranscriptRowsClosure2x2x1(
    private val selection: LibrarySelectionUi,
    private val entry: TranscriptEntry,
) : () -> Unit {
    override fun invoke() { selection.onToggle(entry.displayName) }
}
