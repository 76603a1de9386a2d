package com.evvirio.nimrecord.utils

import com.evvirio.nimrecord.data.recordings.RecordingDirection

/**
 * Picks the latest call-log date with the given direction and number that falls
 * between [MAX_RING_MS] before and [CLOCK_SLACK_MS] after the recording start.
 */
internal object HonorCallStart {
    const val MAX_RING_MS = 180_000L
    const val CLOCK_SLACK_MS = 5_000L

    data class LogEntry(
        val date: Long,
        val number: String,
        val direction: RecordingDirection,
    )

    fun pick(
        entries: List<LogEntry>,
        recordingStartMillis: Long,
        direction: RecordingDirection,
        number: String?,
        sameNumber: (String, String?) -> Boolean,
    ): Long? {
        /**
         * A null or blank number never matches, so no entry is searched.
         */
        if (number.isNullOrBlank()) return null
        /**
         * Start 1_000_000 gives window 820_000..1_005_000, both ends inclusive.
         */
        val windowStart = recordingStartMillis - MAX_RING_MS
        val windowEnd = recordingStartMillis + CLOCK_SLACK_MS
        /**
         * Latest matching date wins; null when none qualify.
         */
        return entries
            .asSequence()
            .filter { it.direction == direction }
            .filter { it.date in windowStart..windowEnd }
            .filter { sameNumber(it.number, number) }
            .maxOfOrNull { it.date }
    }
}
