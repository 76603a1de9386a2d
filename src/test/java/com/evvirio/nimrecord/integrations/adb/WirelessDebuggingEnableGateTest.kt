package com.evvirio.nimrecord.integrations.adb

import com.evvirio.nimrecord.integrations.adb.WirelessDebuggingEnable.ALREADY_ON
import com.evvirio.nimrecord.integrations.adb.WirelessDebuggingEnable.NO_GRANT
import com.evvirio.nimrecord.integrations.adb.WirelessDebuggingEnable.NO_WIFI
import com.evvirio.nimrecord.integrations.adb.WirelessDebuggingEnable.RESPECT_USER
import com.evvirio.nimrecord.integrations.adb.WirelessDebuggingEnable.WRITE
import com.evvirio.nimrecord.integrations.adb.WirelessDebuggingEnableGate.decide
import org.junit.Assert.assertEquals
import org.junit.Test

class WirelessDebuggingEnableGateTest {

    @Test
    fun alreadyOnWinsOverEverything() {
        assertEquals(ALREADY_ON, decide(alreadyOn = true, hasGrant = false, wifi = WifiState.NOT_CONNECTED, userTurnedOff = true))
    }

    @Test
    fun missingGrantBlocksBeforeUserChoiceAndWifi() {
        assertEquals(NO_GRANT, decide(alreadyOn = false, hasGrant = false, wifi = WifiState.NOT_CONNECTED, userTurnedOff = true))
    }

    @Test
    fun userTurnOffIsRespectedWithoutOverride() {
        assertEquals(RESPECT_USER, decide(false, true, WifiState.NOT_CONNECTED, userTurnedOff = true))
    }

    @Test
    fun eachOverrideBeatsUserTurnOff() {
        assertEquals(WRITE, decide(false, true, WifiState.CONNECTED, userTurnedOff = true, enforced = true))
        assertEquals(WRITE, decide(false, true, WifiState.CONNECTED, userTurnedOff = true, userRequested = true))
        assertEquals(WRITE, decide(false, true, WifiState.CONNECTED, userTurnedOff = true, borrowingForLoopback = true))
    }

    @Test
    fun onlyKnownDisconnectedWifiBlocksTheWrite() {
        assertEquals(NO_WIFI, decide(false, true, WifiState.NOT_CONNECTED, userTurnedOff = true, enforced = true))
        assertEquals(WRITE, decide(false, true, WifiState.UNKNOWN))
    }
}
