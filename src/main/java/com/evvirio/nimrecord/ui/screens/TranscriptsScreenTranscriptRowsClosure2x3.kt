/*
 * Composes a transcript row's menu from LibraryRowActions, choosing actions from the entry state
 * and whether a recording item is present, using the Transcripts-page format list, and hands
 * LibraryRowMenu three remembered callbacks.
 */
package com.evvirio.nimrecord.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.evvirio.nimrecord.data.recordings.RecordingsRepository
import com.evvirio.nimrecord.data.transcripts.LibraryRowActions
import com.evvirio.nimrecord.data.transcripts.db.TranscriptEntry
import com.evvirio.nimrecord.data.transcripts.export.TranscriptFormat

/**
 * The row-action menu for a transcript row, built from the [LibraryRowActions] matrix; every
 * action is invoked with the row's display name.
 */
internal class TranscriptsScreenTranscriptRowsClosure2x3(
    private val entry: TranscriptEntry,
    private val item: RecordingsRepository.RecordingItem?,
    private val onShare: (String) -> Unit,
    private val onSave: (String, TranscriptFormat) -> Unit,
    private val onDelete: (String) -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The second argument is true only when item is non-null.
        val menu = LibraryRowActions.forTranscript(entry.state, item != null)
        val formats = LibraryRowActions.formatsFor(LibraryRowActions.Page.Transcripts)
        // Keyed on the callback and entry, so recomposition reuses the same lambda until either
        // changes; the save and delete lambdas below work the same way.
        val onShareClick = remember(onShare, entry) { { onShare(entry.displayName) } }
        // The format picked in the menu is forwarded along with the display name.
        val onSaveFormat = remember(onSave, entry) { { f: TranscriptFormat -> onSave(entry.displayName, f) } }
        val onDeleteClick = remember(onDelete, entry) { { onDelete(entry.displayName) } }
        LibraryRowMenu(menu, formats, onShareClick, onSaveFormat, onDeleteClick)
    }
}
