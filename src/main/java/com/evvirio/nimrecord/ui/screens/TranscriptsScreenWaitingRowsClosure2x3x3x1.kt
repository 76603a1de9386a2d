/*
 * Binds the captured displayName to onTranscribe and exposes it as a no-argument callback.
 */
package com.evvirio.nimrecord.ui.screens

internal class TranscriptsScreenWaitingRowsClosure2x3x3x1(
    private val onTranscribe: (String) -> Unit,
    private val displayName: String,
) : () -> Unit {
    override fun invoke() { onTranscribe(displayName) }
}
