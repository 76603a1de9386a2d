package com.evvirio.nimrecord.services.recording

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test

class PendingFlagsTest {

    @Before
    fun setUp() = PendingFlags.beginCall()

    @Test
    fun drainReturnsOffsetsInOrderAndClears() {
        PendingFlags.add(3_000)
        PendingFlags.add(1_000)
        assertEquals(2, PendingFlags.count())
        val drained = PendingFlags.drain()
        assertEquals(listOf(3_000L, 1_000L), drained)
        assertEquals(0, PendingFlags.count())
        PendingFlags.add(5)
        assertEquals(listOf(3_000L, 1_000L), drained)
    }

    @Test
    fun beginCallDropsPreviousCallsFlags() {
        PendingFlags.add(42)
        PendingFlags.beginCall()
        PendingFlags.add(7)
        assertEquals(listOf(7L), PendingFlags.drain())
    }
}
