package com.evvirio.nimrecord.server.speakers

import com.evvirio.nimrecord.server.speakers.SpeakerChannel.A
import com.evvirio.nimrecord.server.speakers.SpeakerChannel.B
import com.evvirio.nimrecord.server.speakers.SpeakerChannel.BOTH
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SpeakerTurnMergeTest {

    private fun t(ms: Long, ch: SpeakerChannel) = SpeakerTurn(ms, ch)

    @Test
    fun chunkOffsetsMakeTimesAbsoluteInChunkOrder() {
        val out = SpeakerTurnMerge.stitch(listOf(
            10_000L to listOf(t(0, B), t(500, A)),
            0L to listOf(t(0, A), t(2_000, B), t(4_000, A)),
        ))
        assertEquals(listOf(t(0, A), t(2_000, B), t(4_000, A), t(10_000, B), t(10_500, A)), out)
    }

    @Test
    fun boundaryTurnsAtOrBeforeLastAreDropped() {
        val out = SpeakerTurnMerge.stitch(listOf(
            0L to listOf(t(0, A), t(9_000, B)),
            8_000L to listOf(t(500, A), t(1_000, BOTH), t(3_000, A)),
        ))
        assertEquals(listOf(t(0, A), t(9_000, B), t(11_000, A)), out)
    }

    @Test
    fun sameChannelTurnsCoalesceAcrossChunks() {
        val out = SpeakerTurnMerge.stitch(listOf(
            0L to listOf(t(0, A), t(1_000, A)),
            5_000L to listOf(t(0, A), t(100, B)),
        ))
        assertEquals(listOf(t(0, A), t(5_100, B)), out)
    }

    @Test
    fun channelKeysParseBackAndUnknownIsNull() {
        assertEquals(BOTH, SpeakerChannel.fromKey("+"))
        assertEquals(SpeakerChannel.SILENCE, SpeakerChannel.fromKey("-"))
        assertNull(SpeakerChannel.fromKey("a"))
    }
}
