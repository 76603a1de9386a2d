/*
 * A no-argument callback that calls onOpen with the captured displayName.
 */
package com.evvirio.nimrecord.ui.screens

internal class TranscriptsScreenWaitingRowsClosure2x2x1(
    private val onOpen: (String) -> Unit,
    private val displayName: String,
) : () -> Unit {
    override fun invoke() { onOpen(displayName) }
}
