package com.evvirio.nimrecord.services.recording

import com.evvirio.nimrecord.data.PrivilegedMode.SHIZUKU
import com.evvirio.nimrecord.data.PrivilegedMode.STANDALONE
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** KeepAlivePolicy and HandoffPolicy: the per-mode rules of the recording service. */
class KeepAlivePolicyTest {
    @Test fun keepAliveRunsInStandaloneAlwaysAndUnderShizukuOnlyForVoip() {
        assertTrue(KeepAlivePolicy.shouldRun(STANDALONE, voipEnabled = false))
        assertFalse(KeepAlivePolicy.shouldRun(SHIZUKU, voipEnabled = false))
        assertTrue(KeepAlivePolicy.shouldRun(SHIZUKU, voipEnabled = true))
        assertTrue(KeepAlivePolicy.mayUseAdb(STANDALONE))
        assertFalse(KeepAlivePolicy.mayUseAdb(SHIZUKU))
    }

    @Test fun handoffNeedsTheSwitchAndASupportingSourceInAnyMode() {
        for (mode in listOf(STANDALONE, SHIZUKU)) {
            val table = listOf(true, false).flatMap { e -> listOf(true, false).map { s -> HandoffPolicy.isUsable(e, s, mode) } }
            assertEquals("$mode", listOf(true, false, false, false), table)
        }
    }
}
