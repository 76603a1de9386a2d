package com.evvirio.nimrecord.integrations.adb

import com.evvirio.nimrecord.integrations.adb.WirelessDebuggingPlan.DROP_USB_KEEPS_ADBD
import com.evvirio.nimrecord.integrations.adb.WirelessDebuggingPlan.KEEP_ONLY_TRANSPORT
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class WirelessDebuggingPolicyTest {

    @Test
    fun planDependsOnUsbDebuggingOnly() {
        assertEquals(DROP_USB_KEEPS_ADBD, WirelessDebuggingPolicy.plan(isUsbDebuggingEnabled = true, isLoopbackArmed = true))
        assertEquals(KEEP_ONLY_TRANSPORT, WirelessDebuggingPolicy.plan(isUsbDebuggingEnabled = false, isLoopbackArmed = false))
    }

    @Test
    fun onlyTransportMustBeKept() {
        assertTrue(WirelessDebuggingPolicy.mustKeepWirelessDebugging(KEEP_ONLY_TRANSPORT))
        assertFalse(WirelessDebuggingPolicy.mustKeepWirelessDebugging(DROP_USB_KEEPS_ADBD))
    }

    @Test
    fun releaseNeedsOurOwnEnableAndAnotherTransport() {
        assertTrue(WirelessDebuggingPolicy.mayRelease(DROP_USB_KEEPS_ADBD, weEnabledIt = true))
        assertFalse(WirelessDebuggingPolicy.mayRelease(DROP_USB_KEEPS_ADBD, weEnabledIt = false))
        assertFalse(WirelessDebuggingPolicy.mayRelease(KEEP_ONLY_TRANSPORT, weEnabledIt = true))
    }
}
