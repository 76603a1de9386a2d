package com.evvirio.nimrecord.transcription

import kotlin.ranges.coerceAtLeast

/**
 * Repositions transcript-segment boundaries relative to the audio's *speech* blocks, the stretches
 * found to contain actual talking, as opposed to the silence around and between them. A boundary
 * that lies inside a stretch of speech is kept; one that lies in the silence between two stretches
 * is moved onto the edge of the neighbouring stretch.
 */
internal object SpeechGapSnap {

    /** A contiguous stretch of detected speech, in milliseconds. */
    data class Speech(val startMs: Long, val endMs: Long)

    /** How close to the end of a stretch a start may lie to count as sitting on its seam. */
    private const val SEAM_TOLERANCE_MS = 1000L

    /**
     * Returns [segments] with each boundary moved relative to the surrounding speech. Returns
     * [segments] unchanged when either list is empty.
     */
    fun apply(segments: List<TranscriptSegment>, speech: List<Speech>): List<TranscriptSegment> {
        // Must come first: the snap helpers call first() and last(), which throw on an empty list.
        if (speech.isEmpty() || segments.isEmpty()) return segments
        // The helpers assume ascending order, since gaps are only checked between each block and
        // its successor.
        val blocks = speech.sortedBy { it.startMs }
        return segments.map { segment ->
            // Where the line starts: if it opens in the silence between two stretches of speech,
            // move the start forward to where the next stretch begins.
            val snappedStart = snapForward(segment.startMs, blocks)
            // If that start sits in the last moments of a stretch while the line carries on past
            // the start of the following stretch, move the start onto that following stretch.
            val snappedStartFromEnd = seamCorrected(snappedStart, segment.endMs, blocks)
            // Where it finishes: if it ends in the silence between two stretches, pull the end
            // back to where the preceding stretch ended.
            var snappedEnd = snapBackward(segment.endMs, blocks)
            // The start and end must never come out crossed; if they do, keep the line's
            // original duration (at least 1 ms) from the new start.
            if (snappedEnd <= snappedStartFromEnd) {
                // For example, 3000..3500 whose start moves to 5000 and end to 4000 becomes
                // 5000..5500.
                snappedEnd = snappedStartFromEnd + (segment.endMs - segment.startMs).coerceAtLeast(1L)
            }
            if (snappedStartFromEnd != segment.startMs || snappedEnd != segment.endMs) {
                segment.copy(startMs = snappedStartFromEnd, endMs = snappedEnd)
            } else {
                // Unchanged segments are returned as the same instance rather than copied.
                segment
            }
        }
    }

    /**
     * If [snappedStart] lies within [SEAM_TOLERANCE_MS] before the end of a stretch of speech and
     * [segmentEndMs] runs past the start of the following stretch, returns that following
     * stretch's start; otherwise returns [snappedStart].
     */
    private fun seamCorrected(snappedStart: Long, segmentEndMs: Long, speech: List<Speech>): Long {
        for (i in speech.indices) {
            val current = speech[i]
            val next = speech.getOrNull(i + 1) ?: continue
            // The window is inclusive: with a stretch ending at 5000, starts from 4000 to 5000
            // qualify.
            val atEndOfStretch = snappedStart >= current.endMs - SEAM_TOLERANCE_MS && snappedStart <= current.endMs
            // The line must run strictly past that start; one ending exactly where the next
            // stretch starts keeps its start.
            if (atEndOfStretch && segmentEndMs > next.startMs) {
                return next.startMs
            }
        }
        return snappedStart
    }

    /** If [time] falls in a gap between stretches of speech, move it forward to the next stretch's start. */
    private fun snapForward(time: Long, speech: List<Speech>): Long {
        // Before the first stretch: move to where speech begins.
        if (time < speech.first().startMs) return speech.first().startMs
        for (i in speech.indices) {
            val block = speech[i]
            // Both edges are inclusive, so a time exactly at a stretch's end stays put.
            if (time in block.startMs..block.endMs) return time
            val next = speech.getOrNull(i + 1) ?: continue
            // In the gap between two stretches: snap forward to the next one.
            if (time in (block.endMs + 1) until next.startMs) return next.startMs
        }
        // After the last stretch: nothing left to snap to.
        return time
    }

    /** If [time] falls in a gap between stretches of speech, pull it back to the preceding stretch's end. */
    private fun snapBackward(time: Long, speech: List<Speech>): Long {
        // After the last stretch: left as it is.
        if (time > speech.last().endMs) return time
        for (i in speech.indices) {
            val block = speech[i]
            if (time in block.startMs..block.endMs) return time
            val next = speech.getOrNull(i + 1) ?: continue
            // This range holds the whole-millisecond values strictly between the two stretches,
            // and is empty when stretches touch or overlap.
            if (time in (block.endMs + 1) until next.startMs) return block.endMs
        }
        // Also reached for a time before the first stretch, which is left unchanged.
        return time
    }
}
