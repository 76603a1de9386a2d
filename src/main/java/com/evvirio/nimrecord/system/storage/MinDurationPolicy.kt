/*
 * Decides whether a recording is too short to keep; a minimum of zero or less, or an unknown
 * duration, keeps it.
 */
package com.evvirio.nimrecord.system.storage

object MinDurationPolicy {

    fun shouldDiscard(durationMs: Long, minSeconds: Int): Boolean {
        if (minSeconds <= 0) return false
        if (durationMs <= 0L) return false
        return durationMs < minSeconds * 1000L
    }

    val PRESET_SECONDS = listOf(0, 5, 10, 30, 60)
}
