package com.evvirio.nimrecord.data.waveform

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class WaveformTest {
    @Test fun reduceTakesAbsolutePeakPerBucketClampedToOne() {
        assertArrayEquals(floatArrayOf(0.8f, 0.3f), Waveform.reduce(floatArrayOf(0.5f, -0.8f, 0.1f, 0.3f), 2), 0f)
        assertArrayEquals(floatArrayOf(1f), Waveform.reduce(floatArrayOf(-1.5f, 0.2f), 1), 0f)
        assertEquals(0, Waveform.reduce(floatArrayOf(0.5f), 0).size)
        assertArrayEquals(FloatArray(3), Waveform.reduce(FloatArray(0), 3), 0f)
    }

    @Test fun reduceWithMoreBucketsThanSamplesLeavesNoGaps() {
        assertArrayEquals(floatArrayOf(0.2f, 0.2f, 0.6f, 0.6f), Waveform.reduce(floatArrayOf(0.2f, -0.6f), 4), 0f)
    }

    @Test fun encodeDecodeRoundTripsWithinOneStep() {
        val peaks = floatArrayOf(0f, 0.5f, 1f, 0.33f)
        assertEquals("0,50,99,33", Waveform.encode(peaks))
        assertEquals("99", Waveform.encode(floatArrayOf(1.2f)))
        assertArrayEquals(peaks, Waveform.decode(Waveform.encode(peaks)), 1f / 99)
        assertArrayEquals(floatArrayOf(0f, 50 / 99f, 1f), Waveform.decode("0, 50 ,150"), 1e-6f)
    }

    @Test fun decodeOfMalformedTextIsEmpty() {
        assertEquals(0, Waveform.decode("1,x,3").size)
        assertEquals(0, Waveform.decode("1,,3").size)
        assertEquals(0, Waveform.decode("  ").size)
    }

    @Test fun accumulatorPlacesSamplesOnTimelineAndClamps() {
        val acc = Waveform.PeakAccumulator(buckets = 4, totalMs = 1_000)
        acc.add(floatArrayOf(0.1f, 0.9f, 0.7f), length = 2, startMs = 500, sampleRateHz = 10)
        acc.add(floatArrayOf(-0.5f), 1, 900, 10)
        acc.add(floatArrayOf(0.8f), 1, 0, 0)
        assertArrayEquals(floatArrayOf(0f, 0f, 0.9f, 0.5f), acc.peaks(), 0f)
        acc.add(floatArrayOf(2f), 1, 5_000, 10)
        assertArrayEquals(floatArrayOf(0f, 0f, 0.9f, 1f), acc.peaks(), 0f)
    }
}
