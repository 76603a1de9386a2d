package com.evvirio.nimrecord.transcription

/**
 * One timed slice of a transcript. [startMs]/[endMs] are the segment's
 * offsets in milliseconds; [text] is the segment's words.
 *
 * [parts] carries finer-grained timed pieces of this segment when they are
 * available, and is empty otherwise.
 */
data class TranscriptSegment(
    val startMs: Long,
    val endMs: Long,
    val text: String,
    val parts: List<TranscriptSegment> = emptyList(),
)
