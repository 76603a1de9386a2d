package com.evvirio.nimrecord.server

import com.evvirio.nimrecord.server.SlotPairer.Take
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SlotPairerTest {

    private val pairer = SlotPairer(chunkNanos = 20_000_000L) // tolerance 10ms
    private val slot = 1_000_000_000L

    @Test
    fun noContentIsSilence() {
        assertEquals(Take.SILENCE, pairer.classify(slot, null))
    }

    @Test
    fun contentWithinToleranceIsTaken() {
        assertEquals(Take.TAKE, pairer.classify(slot, slot))
        assertEquals(Take.TAKE, pairer.classify(slot, slot - 10_000_000L))
        assertEquals(Take.TAKE, pairer.classify(slot, slot + 9_999_999L))
    }

    @Test
    fun tooEarlyContentIsDiscarded() {
        assertEquals(Take.DISCARD, pairer.classify(slot, slot - 10_000_001L))
    }

    @Test
    fun lateContentLeavesSlotSilentForNextSlot() {
        assertEquals(Take.SILENCE, pairer.classify(slot, slot + 10_000_000L))
        assertEquals(Take.TAKE, pairer.classify(slot + 20_000_000L, slot + 10_000_000L))
    }

    @Test
    fun slotIsDueOnlyAfterGrace() {
        assertFalse(pairer.due(slot, slot + SlotPairer.GRACE_NANOS - 1))
        assertTrue(pairer.due(slot, slot + SlotPairer.GRACE_NANOS))
    }

    @Test
    fun anchorIsEarliestFirstChunkOrZero() {
        assertEquals(5L, pairer.anchor(9L, 5L))
        assertEquals(5L, pairer.anchor(5L, 9L))
        assertEquals(9L, pairer.anchor(null, 9L))
        assertEquals(7L, pairer.anchor(7L, null))
        assertEquals(0L, pairer.anchor(null, null))
    }
}
