package com.evvirio.nimrecord.integrations.adb

import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class WirelessDebuggingLeaseTest {

    @Before
    fun setUp() = WirelessDebuggingLease.reset()

    @After
    fun tearDown() = WirelessDebuggingLease.reset()

    @Test
    fun lastReleaseReportsIdle() {
        WirelessDebuggingLease.acquire()
        WirelessDebuggingLease.acquire()
        assertFalse(WirelessDebuggingLease.release())
        assertFalse(WirelessDebuggingLease.isIdle())
        assertTrue(WirelessDebuggingLease.release())
        assertTrue(WirelessDebuggingLease.isIdle())
    }

    @Test
    fun extraReleaseNeverGoesNegative() {
        assertTrue(WirelessDebuggingLease.release())
        WirelessDebuggingLease.acquire()
        assertFalse(WirelessDebuggingLease.isIdle())
        assertTrue(WirelessDebuggingLease.release())
    }

    @Test
    fun resetDropsOpenLeases() {
        repeat(3) { WirelessDebuggingLease.acquire() }
        WirelessDebuggingLease.reset()
        assertTrue(WirelessDebuggingLease.isIdle())
    }
}
