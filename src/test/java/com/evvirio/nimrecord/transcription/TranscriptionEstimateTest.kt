package com.evvirio.nimrecord.transcription

import com.evvirio.nimrecord.transcription.TranscriptionEstimate.RunCost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class TranscriptionEstimateTest {
    private val e = TranscriptionEstimate

    @Test fun shortAudioIsBilledAsOneWhisperWindow() {
        assertEquals(20_000.0 / 30_000, e.measure(10_000, 20_000)!!, 1e-9)
        assertEquals(0.5, e.measure(60_000, 30_000)!!, 1e-9)
        assertNull(e.measure(0, 5_000))
        assertEquals(1_500 + 15_000L, e.estimateMs(10_000, RunCost(1_500, 0.5)))
        assertEquals(1_500 + 30_000L, e.estimateMs(60_000, RunCost(1_500, 0.5)))
    }

    @Test fun blendSmoothsAndIgnoresUnbelievableRtf() {
        assertEquals(1.0, e.blend(null, 1.0, 3.0), 1e-9)
        assertEquals(1.7, e.blend(2.0, 1.0, 3.0), 1e-9)
        assertEquals(2.0, e.blend(2.0, 100.0, 3.0), 1e-9)
        assertEquals(3.0, e.blend(null, 0.01, 3.0), 1e-9)
        assertEquals(e.DEFAULT_RTF, e.blend(null, null, 99.0), 1e-9)
    }

    @Test fun blendLoadSmoothsAndIgnoresTornClocks() {
        assertEquals(1_300L, e.blendLoadMs(1_000, 2_000, 3_000))
        assertEquals(5_000L, e.blendLoadMs(null, 5_000, 3_000))
        assertEquals(1_000L, e.blendLoadMs(1_000, 100, 3_000))
        assertEquals(3_000L, e.blendLoadMs(null, 400_000, 3_000))
        assertEquals(200L, e.blendLoadMs(null, null, 10))
    }
}
