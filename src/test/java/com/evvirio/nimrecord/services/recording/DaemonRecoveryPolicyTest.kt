package com.evvirio.nimrecord.services.recording

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DaemonRecoveryPolicyTest {

    private fun DaemonRecoveryPolicy.step(wireless: Boolean = true, usb: Boolean = false, loopback: Boolean = false) =
        nextStep(wireless, usb, loopback)

    @Test
    fun noEndpointAsksToRestoreWirelessDebugging() {
        val p = DaemonRecoveryPolicy()
        assertEquals(RecoveryStep.RESTORE_WIRELESS_DEBUGGING, p.step(wireless = false, usb = true))
        // Armed loopback needs a running adbd to count as an endpoint.
        assertEquals(RecoveryStep.RESTORE_WIRELESS_DEBUGGING, p.step(wireless = false, loopback = true))
    }

    @Test
    fun loopbackOverUsbAdbdIsAnEndpoint() {
        assertEquals(RecoveryStep.CONNECT, DaemonRecoveryPolicy().step(wireless = false, usb = true, loopback = true))
    }

    @Test
    fun escalatesToRebuildOnlyAfterDefaultThreshold() {
        val p = DaemonRecoveryPolicy()
        p.onAttemptFailed()
        assertEquals(RecoveryStep.CONNECT, p.step())
        assertFalse(p.stuckState.value)
        p.onAttemptFailed()
        assertEquals(RecoveryStep.REBUILD_CONNECTION, p.step())
        assertTrue(p.isStuck())
        assertTrue(p.stuckState.value)
    }

    @Test
    fun missingEndpointWinsOverEscalation() {
        val p = DaemonRecoveryPolicy(escalateAfterFailures = 1)
        p.onAttemptFailed()
        assertEquals(RecoveryStep.RESTORE_WIRELESS_DEBUGGING, p.step(wireless = false))
    }

    @Test
    fun successResetsCounterAndStuckState() {
        val p = DaemonRecoveryPolicy(escalateAfterFailures = 3)
        repeat(3) { p.onAttemptFailed() }
        assertTrue(p.stuckState.value)
        p.onAttemptSucceeded()
        assertFalse(p.isStuck())
        assertFalse(p.stuckState.value)
        assertEquals(RecoveryStep.CONNECT, p.step())
        p.onAttemptFailed()
        assertEquals(RecoveryStep.CONNECT, p.step())
    }

    @Test
    fun nextStepDoesNotCountAsAFailure() {
        val p = DaemonRecoveryPolicy(escalateAfterFailures = 1)
        repeat(3) { p.step() }
        assertFalse(p.isStuck())
    }
}
