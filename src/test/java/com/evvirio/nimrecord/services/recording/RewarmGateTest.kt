package com.evvirio.nimrecord.services.recording

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RewarmGateTest {

    private val gate = RewarmGate(stuckAfterMs = 10_000, throttleMs = 1_000)

    @Test
    fun firstAttemptIsNotThrottled() {
        assertTrue(gate.tryEnter(now = 0, force = false))
    }

    @Test
    fun singleFlightEvenWhenForcedUntilLeave() {
        assertTrue(gate.tryEnter(0, force = false))
        assertFalse(gate.tryEnter(5_000, force = true))
        gate.leave()
        assertTrue(gate.tryEnter(5_000, force = true))
    }

    @Test
    fun stuckHolderReopensGateAtBackstop() {
        assertTrue(gate.tryEnter(0, force = false))
        assertFalse(gate.tryEnter(9_999, force = false))
        assertTrue(gate.tryEnter(10_000, force = false))
        assertFalse(gate.tryEnter(10_001, force = true))
    }

    @Test
    fun unforcedAttemptsAreThrottledFromLastAttempt() {
        assertTrue(gate.tryEnter(0, force = false))
        gate.leave()
        assertFalse(gate.tryEnter(999, force = false))
        assertTrue(gate.tryEnter(1_000, force = false))
    }

    @Test
    fun forceBypassesThrottleAndRestartsIt() {
        assertTrue(gate.tryEnter(0, force = false))
        gate.leave()
        assertTrue(gate.tryEnter(100, force = true))
        gate.leave()
        assertFalse(gate.tryEnter(1_050, force = false))
        assertTrue(gate.tryEnter(1_100, force = false))
    }
}
