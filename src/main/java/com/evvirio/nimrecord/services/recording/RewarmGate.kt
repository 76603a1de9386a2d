package com.evvirio.nimrecord.services.recording

/**
 * Single-flight gate for the re-warm: [tryEnter] admits one attempt at a time and
 * the holder calls [leave] when done. [stuckAfterMs] is the backstop for a holder
 * that never reports back, after which the gate reopens; [throttleMs] spaces
 * attempts that are not forced.
 */
class RewarmGate(
    private val stuckAfterMs: Long,
    private val throttleMs: Long
) {
    private var inFlight = false
    private var startedAtMs = 0L
    private var lastAttemptAtMs = 0L
    private var hasAttempted = false

    @Synchronized
    fun tryEnter(now: Long, force: Boolean): Boolean {
        // A holder past stuckAfterMs counts as abandoned. With stuckAfterMs 30_000 and a start at
        // 0, a call at 30_000 enters without leave.
        if (inFlight && now - startedAtMs < stuckAfterMs) return false
        // Force skips only the throttle, never a live holder. hasAttempted lets the very first
        // call through even when now is below throttleMs.
        if (!force && hasAttempted && now - lastAttemptAtMs < throttleMs) return false
        inFlight = true
        startedAtMs = now
        hasAttempted = true
        lastAttemptAtMs = now
        return true
    }

    @Synchronized
    fun leave() {
        // lastAttemptAtMs is kept, so the throttle still spaces the next unforced attempt.
        inFlight = false
    }
}
