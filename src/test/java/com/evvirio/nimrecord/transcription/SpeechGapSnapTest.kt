package com.evvirio.nimrecord.transcription

import com.evvirio.nimrecord.transcription.SpeechGapSnap.Speech
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class SpeechGapSnapTest {
    private val speech = listOf(Speech(1_000, 3_000), Speech(5_000, 8_000), Speech(10_000, 12_000))
    private fun seg(start: Long, end: Long) = TranscriptSegment(start, end, "x")
    private fun snap(vararg s: TranscriptSegment, blocks: List<Speech> = speech) =
        SpeechGapSnap.apply(s.toList(), blocks).map { it.startMs to it.endMs }

    @Test fun boundariesInsideSpeechOrAfterLastStretchAreKept() {
        val inside = seg(1_500, 2_500)
        val after = seg(11_000, 13_000)
        val out = SpeechGapSnap.apply(listOf(inside, after), speech)
        assertSame(inside, out[0])
        assertSame(after, out[1])
    }

    @Test fun gapBoundariesSnapToNeighbouringSpeechEvenWithUnsortedBlocks() {
        assertEquals(
            listOf(5_000L to 8_000L, 1_000L to 2_000L),
            snap(seg(3_500, 9_000), seg(200, 2_000), blocks = speech.reversed()),
        )
    }

    @Test fun startOnSeamMovesToNextStretchOnlyWhenLineRunsIntoIt() {
        assertEquals(listOf(5_000L to 6_000L, 2_500L to 3_000L), snap(seg(2_500, 6_000), seg(2_500, 4_000)))
    }

    @Test fun crossedBoundariesKeepOriginalDurationFromNewStart() {
        assertEquals(listOf(5_000L to 5_800L), snap(seg(3_200, 4_000)))
    }

    @Test fun emptyInputsReturnSegmentsUnchanged() {
        val segments = listOf(seg(3_500, 4_000))
        assertSame(segments, SpeechGapSnap.apply(segments, emptyList()))
    }
}
