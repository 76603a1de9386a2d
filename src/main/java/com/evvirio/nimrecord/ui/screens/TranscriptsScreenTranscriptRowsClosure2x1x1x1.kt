/*
 * Wraps open into a no-argument callback that passes the captured entry's displayName on each
 * call.
 */
package com.evvirio.nimrecord.ui.screens

import com.evvirio.nimrecord.data.transcripts.db.TranscriptEntry

internal class TranscriptsScreenTranscriptRowsClosure2x1x1x1(
    private val open: (String) -> Unit,
    private val entry: TranscriptEntry,
) : () -> Unit {
    override fun invoke() { open(entry.displayName) }
}
