package com.evvirio.nimrecord.transcription

import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class PcmShortSinkTest {
    @Test fun capacityHintFromMetadataIsClamped() {
        assertEquals(64 * 1024, PcmShortSink.capacityFor(0, 16_000, 1))
        assertEquals(64 * 1024, PcmShortSink.capacityFor(10_000_000, 0, 1))
        assertEquals(64 * 1024, PcmShortSink.capacityFor(10_000_000, 16_000, 0))
        assertEquals(163_200, PcmShortSink.capacityFor(10_000_000, 16_000, 1))
        assertEquals(64 * 1024, PcmShortSink.capacityFor(100_000, 16_000, 1))
        assertEquals(691_200_000, PcmShortSink.capacityFor(10L * 3600 * 1_000_000, 48_000, 2))
    }

    @Test fun appendGrowsPastInitialCapacityAndKeepsSamples() {
        val sink = PcmShortSink(2)
        fun bytes(vararg s: Short) = ByteBuffer.allocate(s.size * 2).order(ByteOrder.LITTLE_ENDIAN)
            .also { b -> s.forEach { b.putShort(it) }; b.flip() }
        sink.append(bytes(1, -2, 3, 4, 5), 10)
        sink.append(bytes(6, 7), 3) // odd trailing byte ignored
        sink.append(bytes(9), 1)
        assertEquals(6, sink.size)
        assertArrayEquals(shortArrayOf(1, -2, 3, 4, 5, 6), sink.array.copyOf(sink.size))
    }
}
