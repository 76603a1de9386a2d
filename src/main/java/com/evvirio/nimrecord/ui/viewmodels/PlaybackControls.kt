package com.evvirio.nimrecord.ui.viewmodels

/**
 * Pure transport-control math, kept free of any player types.
 */
object PlaybackControls {

    val SPEEDS = listOf(1.0f, 1.25f, 1.5f, 2.0f)

    const val SKIP_MS = 10_000

    fun nextSpeed(current: Float): Float {
        val index = SPEEDS.indexOf(current)
        // Unknown/off-preset speed snaps back to the first entry rather than
        // guessing a neighbour.
        if (index < 0) return SPEEDS.first()
        // Wraps after the last entry: 1.5 becomes 2.0, and 2.0 becomes 1.0.
        return SPEEDS[(index + 1) % SPEEDS.size]
    }

    // Clamps rather than wraps/rejects: seeking past either end should land
    // at the start/end, not error out or jump somewhere arbitrary.
    fun skipTo(position: Int, deltaMs: Int, durationMs: Int): Int {
        // A negative duration counts as 0. For example, 95_000 + 10_000 with a duration of 100_000
        // gives 100_000.
        return (position + deltaMs).coerceIn(0, durationMs.coerceAtLeast(0))
    }
}
