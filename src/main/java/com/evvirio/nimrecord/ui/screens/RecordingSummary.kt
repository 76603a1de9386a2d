package com.evvirio.nimrecord.ui.screens

/**
 * Coarse recording state used by [recordingSummary].
 *
 * Priority when multiple are true: [BOTH] > [INCOMING_ONLY] > [OUTGOING_ONLY] > [MANUAL_ONLY].
 */
internal enum class RecordingSummary {
    /**
     * Given whenever the carrier switch is off, whatever the direction switches say.
     */
    OFF,
    BOTH,
    INCOMING_ONLY,
    OUTGOING_ONLY,
    MANUAL_ONLY
}
