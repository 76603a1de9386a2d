package com.evvirio.nimrecord.transcription

/** The percentage shown for a long on-device job, from a measured anchor and a time estimate. */
object TranscriptionProgress {
    /** Time alone never shows more than this; only a measured anchor reaches 100. */
    private const val TIME_CAP = 95

    /**
     * The larger of the measured [anchor] and the share of [estimatedMs] that [elapsedMs] covers (capped
     * at [TIME_CAP]), never going back below [previous].
     */
    fun display(anchor: Int, elapsedMs: Long, estimatedMs: Long, previous: Int): Int {
        val byTime = if (estimatedMs > 0) (elapsedMs.coerceAtLeast(0) * 100 / estimatedMs).coerceAtMost(TIME_CAP.toLong()).toInt() else 0
        return maxOf(anchor.coerceIn(0, 100), byTime, previous).coerceAtMost(100)
    }
}
