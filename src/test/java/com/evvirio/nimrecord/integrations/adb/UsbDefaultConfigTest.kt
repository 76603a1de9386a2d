package com.evvirio.nimrecord.integrations.adb

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.evvirio.nimrecord.data.AppPreferences
import com.evvirio.nimrecord.server.IRecorderService
import com.evvirio.nimrecord.server.RecorderConnection
import com.evvirio.nimrecord.stubs.StandInAdbd
import com.evvirio.nimrecord.ui.screens.SettingsReliabilityRowsUsbDefaultConfigRowClosure1x1x1
import com.evvirio.nimrecord.ui.screens.SettingsReliabilityRowsUsbDefaultConfigRowClosure2x1x1x1x1
import com.evvirio.nimrecord.ui.screens.WizardReliabilityStepReliabilityStepClosure2x1x1x1x1
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The USB default mode, set and read through the ADB shell of (the stand-in of) the phone's adbd. */
@RunWith(RobolectricTestRunner::class)
class UsbDefaultConfigTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val adbd = StandInAdbd(pairingCode = "482913", app.contentResolver)

    @Before fun connect() {
        AppPreferences(app).apply { adbHost = adbd.host; adbPort = adbd.port; adbPairingPort = adbd.pairingPort }
        assertTrue(AdbPairingService.pair(app, "482913"))
        assertTrue(AdbShell.asUserRequest { AdbShell.ensureConnected(app) })
    }

    @After fun stop() {
        RecorderConnection.service = null
        AdbShell.disconnect()
        adbd.close()
    }

    @Test fun theSettingsRowSetsTheModeAndReadsItBackAndTheWizardPicksCharging() = runBlocking {
        val mode = mutableStateOf(UsbDefaultConfig.cached(app))
        val refused = mutableStateOf(false)
        val applying = mutableStateOf(true)
        SettingsReliabilityRowsUsbDefaultConfigRowClosure2x1x1x1x1(UsbDefaultMode.FILE_TRANSFER, app, refused, mode, applying).invoke(this)
        assertEquals(UsbDefaultMode.FILE_TRANSFER, mode.value)
        assertFalse(refused.value || applying.value)

        AppPreferences(app).usbDefaultMode = UsbDefaultMode.UNKNOWN
        assertEquals(UsbDefaultMode.FILE_TRANSFER, SettingsReliabilityRowsUsbDefaultConfigRowClosure1x1x1(app).invoke(this))
        assertEquals(UsbDefaultMode.FILE_TRANSFER, UsbDefaultConfig.cached(app))

        applying.value = true
        WizardReliabilityStepReliabilityStepClosure2x1x1x1x1(app, mode, applying).invoke(this)
        assertEquals(UsbDefaultMode.CHARGING, mode.value)
        assertEquals(UsbDefaultMode.CHARGING, UsbDefaultConfig.readViaShell(app))
    }

    @Test fun aRecordingARefusedFunctionOrNoShellLeaveTheModeAlone() {
        assertEquals(UsbSetResult.APPLIED, UsbDefaultConfig.setViaShell(app, UsbDefaultMode.MIDI))
        RecorderConnection.service = object : IRecorderService.Default() {
            override fun isRecording() = true
        }
        assertEquals(UsbSetResult.BUSY_RECORDING, UsbDefaultConfig.setViaShell(app, UsbDefaultMode.PTP))
        RecorderConnection.service = null
        // adb is no function the phone sets; debugging comes with USB debugging itself.
        assertEquals(UsbSetResult.UNAVAILABLE, UsbDefaultConfig.setViaShell(app, UsbDefaultMode.DEBUGGING_ONLY))
        assertEquals(UsbDefaultMode.MIDI, UsbDefaultConfig.cached(app))

        adbd.close()
        assertNull(UsbDefaultConfig.readViaShell(app))
        assertEquals(UsbSetResult.UNAVAILABLE, UsbDefaultConfig.setViaShell(app, UsbDefaultMode.PTP))
        assertEquals(UsbDefaultMode.MIDI, UsbDefaultConfig.cached(app))
    }
}
