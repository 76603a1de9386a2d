package com.evvirio.nimrecord.services.recording

/**
 * Decide whether the recorder should keep holding for an incoming call's answer,
 * or give up and release, from one polled answer state, the time held so far and
 * whether ringing has been seen.
 *
 * Pure: the caller owns polling and evidence capture.
 */
object VoipAnswerHold {

    enum class Decision { HOLD, RELEASE }

    /** The hard ceiling on a hold. */
    const val MAX_HOLD_MS = 120_000L

    /** How long an unreadable answer state (`-2`) keeps the hold. */
    const val NOTIFICATION_GRACE_MS = 5_000L

    /** Poll interval. */
    const val POLL_MS = 500L

    /**
     * The next action given the polled [answered] state, how long this hold has
     * run [elapsedMs], and whether ringing was seen [seenRinging]. The rules, in
     * order:
     *
     *  1. The hard ceiling always caps it.
     *  2. [answered] `1` releases.
     *  3. Ringing seen keeps holding.
     *  4. [answered] `0` keeps holding.
     *  5. [answered] `-2` keeps holding within [NOTIFICATION_GRACE_MS].
     *  6. Anything else releases.
     */
    fun decide(
        answered: Int?,
        elapsedMs: Long,
        seenRinging: Boolean,
    ): Decision = when {
        // The ceiling is checked first, so nothing, not even ringing, holds past 120 s.
        elapsedMs >= MAX_HOLD_MS -> Decision.RELEASE
        answered == 1 -> Decision.RELEASE
        // After ringing, any state but 1, including null and -2, holds until the ceiling.
        seenRinging -> Decision.HOLD
        answered == 0 -> Decision.HOLD
        // For example, -2 at 4_999 ms holds and at 5_000 ms releases. null and any other value
        // fall through to release.
        answered == -2 && elapsedMs < NOTIFICATION_GRACE_MS -> Decision.HOLD
        else -> Decision.RELEASE
    }
}
