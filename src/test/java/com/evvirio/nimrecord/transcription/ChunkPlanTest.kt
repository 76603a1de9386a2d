package com.evvirio.nimrecord.transcription

import com.evvirio.nimrecord.transcription.ChunkPlan.Chunk
import org.junit.Assert.assertEquals
import org.junit.Test

class ChunkPlanTest {
    @Test fun shortOrUnknownFileIsOneWholeChunk() {
        assertEquals(listOf(Chunk(0, 0, 0)), ChunkPlan.plan(0))
        assertEquals(listOf(Chunk(0, 0, -1)), ChunkPlan.plan(-1))
        val t = ChunkPlan.TARGET_CHUNK_MS
        assertEquals(listOf(Chunk(0, 0, t)), ChunkPlan.plan(t))
    }

    @Test fun longFileIsCutEveryTargetWithOverlapBeforeEachCut() {
        assertEquals(
            listOf(Chunk(0, 0, 300_000), Chunk(290_000, 300_000, 600_000), Chunk(590_000, 600_000, 720_000)),
            ChunkPlan.plan(720_000),
        )
    }

    @Test fun runtTailFoldsIntoLastChunkButMinimumTailStandsAlone() {
        val folded = ChunkPlan.plan(630_000)
        assertEquals(listOf(Chunk(0, 0, 300_000), Chunk(290_000, 300_000, 630_000)), folded)
        assert(folded.all { it.endMs - it.decodeFromMs <= ChunkPlan.MAX_CHUNK_MS })
        assertEquals(Chunk(590_000, 600_000, 645_000), ChunkPlan.plan(645_000).last())
    }

    @Test fun stitchRebasesSegmentsAndPartsAndDropsThoseOfPreviousChunk() {
        val chunk = Chunk(290_000, 300_000, 600_000)
        val segments = listOf(
            TranscriptSegment(0, 5_000, "early"),
            TranscriptSegment(8_000, 10_000, "ends at keep"),
            TranscriptSegment(
                9_000, 12_000, "straddles",
                parts = listOf(TranscriptSegment(9_000, 10_000, "a"), TranscriptSegment(10_000, 12_000, "b")),
            ),
        )
        assertEquals(
            listOf(
                TranscriptSegment(
                    299_000, 302_000, "straddles",
                    parts = listOf(TranscriptSegment(299_000, 300_000, "a"), TranscriptSegment(300_000, 302_000, "b")),
                ),
            ),
            ChunkPlan.stitch(segments, chunk),
        )
    }
}
