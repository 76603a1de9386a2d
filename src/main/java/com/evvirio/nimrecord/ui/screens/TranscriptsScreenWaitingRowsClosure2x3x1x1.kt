/*
 * A no-argument callback that calls onTranscribe with the displayName captured at construction.
 */
package com.evvirio.nimrecord.ui.screens

internal class TranscriptsScreenWaitingRowsClosure2x3x1x1(
    private val onTranscribe: (String) -> Unit,
    private val displayName: String,
) : () -> Unit {
    override fun invoke() { onTranscribe(displayName) }
}
