package com.evvirio.nimrecord.transcription

/**
 * Logical chunking of one audio file for files longer than [TARGET_CHUNK_MS].
 *
 * Each chunk after the first DECODES from `max(0, keepFrom − overlap)` so the decoder sees audio
 * immediately before each cut (the overlap window); segments that end at or before `keepFrom`
 * belong to the previous chunk and are dropped. The kept remainder is rebased to file-absolute
 * time by adding `decodeFrom`. Pure domain.
 */
object ChunkPlan {
    /** Target cut interval — 5 min. */
    const val TARGET_CHUNK_MS = 5 * 60 * 1000L

    /** Upper chunk-length limit — 6 min. */
    const val MAX_CHUNK_MS = 6 * 60 * 1000L

    /** Decode-before-keep overlap. */
    const val OVERLAP_MS = 10_000L

    /** A tail shorter than this is folded into the previous chunk instead of transcribed alone. */
    const val MIN_TAIL_MS = 45_000L

    /** One chunk: where decoding starts, where kept output starts, and where the chunk ends. */
    data class Chunk(
        /** Chunk start on the file clock; decoding covers `[decodeFromMs, endMs]`. */
        val decodeFromMs: Long,
        /** Segments ending at or before this belong to the previous chunk and are dropped. */
        val keepFromMs: Long,
        val endMs: Long,
    ) {
        /** Length of the decode-before-keep duplicate window. */
        val overlapMs: Long get() = keepFromMs - decodeFromMs
    }

    /**
     * Plans the logical chunks for a file of [totalMs]. A file at or under [targetMs] (or with an
     * unknown duration) stays ONE chunk covering it entirely. Longer files are cut every
     * [targetMs]; a remaining tail shorter than [minTailMs] is folded into the last chunk.
     */
    fun plan(
        totalMs: Long,
        targetMs: Long = TARGET_CHUNK_MS,
        overlapMs: Long = OVERLAP_MS,
        minTailMs: Long = MIN_TAIL_MS,
    ): List<Chunk> {
        // Unknown (non-positive) or short durations give one chunk ending at totalMs itself, so
        // its endMs can be zero or negative.
        if (totalMs <= 0L || totalMs <= targetMs) return listOf(Chunk(0L, 0L, totalMs))
        val chunks = mutableListOf<Chunk>()
        var keepFromMs = 0L
        while (keepFromMs < totalMs) {
            // Example for 660 000 ms with defaults: kept ranges are [0, 300 000], [300 000, 600
            // 000] and [600 000, 660 000]; the last two decode from 290 000 and 590 000.
            var cutMs = minOf(keepFromMs + targetMs, totalMs)
            // A runt tail folds into this chunk instead of standing alone.
            val tailMs = totalMs - cutMs
            // A zero tail is excluded so an exact multiple ends normally; with 630 000 ms the 30
            // 000 ms tail folds, giving a second kept range of 330 000 ms.
            if (tailMs in 1 until minTailMs) cutMs = totalMs
            // The first chunk has no overlap; maxOf keeps decoding from starting before the file.
            val decodeFromMs = if (keepFromMs == 0L) 0L else maxOf(0L, keepFromMs - overlapMs)
            chunks += Chunk(decodeFromMs, keepFromMs, cutMs)
            // Kept ranges are contiguous: each chunk keeps from the previous cut.
            keepFromMs = cutMs
        }
        return chunks
    }

    /**
     * Rebases [segments] (a result over this chunk's decode window) to file-absolute time and drops
     * those ending at or before `chunk.keepFromMs`, which belong to the previous chunk. With a
     * single whole-file chunk nothing is dropped and timings pass through unshifted.
     */
    fun stitch(
        segments: List<TranscriptSegment>,
        chunk: Chunk,
    ): List<TranscriptSegment> =
        segments.asSequence()
            .map { s ->
                s.copy(
                    startMs = s.startMs + chunk.decodeFromMs,
                    endMs = s.endMs + chunk.decodeFromMs,
                    // Parts are shifted by the same amount as their segment.
                    parts = s.parts.map { w -> w.copy(startMs = w.startMs + chunk.decodeFromMs, endMs = w.endMs + chunk.decodeFromMs) },
                )
            }
            .filter { it.endMs > chunk.keepFromMs }
            .toList()
}
