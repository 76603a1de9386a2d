package com.evvirio.nimrecord.data

import com.evvirio.nimrecord.data.ModeCapability.DAEMON_KEEP_ALIVE
import com.evvirio.nimrecord.data.ModeCapability.OFFLINE_RECORDING
import com.evvirio.nimrecord.data.ModeCapability.RESILIENT_RECORDING
import com.evvirio.nimrecord.data.ModeCapability.SILENT_UPDATE_INSTALL
import com.evvirio.nimrecord.data.ModeCapability.TRANSCRIPTION
import com.evvirio.nimrecord.data.ModeCapability.VOIP_RECORDING
import com.evvirio.nimrecord.data.ModeCapability.WIRELESS_DEBUGGING_CONTROL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ModeCapabilityTest {
    @Test fun shizukuLacksOnlyTheAdbBackedCapabilities() {
        assertEquals(
            setOf(OFFLINE_RECORDING, WIRELESS_DEBUGGING_CONTROL, DAEMON_KEEP_ALIVE, SILENT_UPDATE_INSTALL),
            ModeCapability.unavailableIn(PrivilegedMode.SHIZUKU),
        )
        assertEquals(emptySet<ModeCapability>(), ModeCapability.unavailableIn(PrivilegedMode.STANDALONE))
    }

    @Test fun releaseFloorsApplyFromTheirFirstSdkAndNameTheRelease() {
        assertFalse(RESILIENT_RECORDING.isAvailableOn(32))
        assertTrue(RESILIENT_RECORDING.isAvailableOn(33))
        assertFalse(VOIP_RECORDING.isAvailableOn(33))
        assertTrue(VOIP_RECORDING.isAvailableOn(34))
        assertTrue(TRANSCRIPTION.isAvailableOn(26))
        assertEquals(listOf("13", "14", ""), listOf(RESILIENT_RECORDING, VOIP_RECORDING, TRANSCRIPTION).map { it.minAndroidRelease })
    }

    @Test fun availabilityNeedsBothTheModeAndTheRelease() {
        assertTrue(VOIP_RECORDING.isAvailable(PrivilegedMode.SHIZUKU, 34))
        assertFalse(VOIP_RECORDING.isAvailable(PrivilegedMode.STANDALONE, 33))
        assertFalse(OFFLINE_RECORDING.isAvailable(PrivilegedMode.SHIZUKU, 35))
        assertTrue(OFFLINE_RECORDING.isAvailable(PrivilegedMode.STANDALONE, 26))
    }
}
