package com.evvirio.nimrecord.ui.screens

import android.app.Application
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.evvirio.nimrecord.R
import com.evvirio.nimrecord.data.AppPreferences
import com.evvirio.nimrecord.integrations.adb.AdbPairingService
import com.evvirio.nimrecord.integrations.adb.AdbShell
import com.evvirio.nimrecord.integrations.adb.UsbDefaultConfig
import com.evvirio.nimrecord.integrations.adb.UsbDefaultMode
import com.evvirio.nimrecord.stubs.StandInAdbd
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The wizard's reliability step sets the USB default to charging only through the phone's adbd, and says so. */
@RunWith(RobolectricTestRunner::class)
class WizardReliabilityStepTest {
    @get:Rule val rule = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val adbd = StandInAdbd(pairingCode = "482913", app.contentResolver)

    @After fun stop() {
        AdbShell.disconnect()
        adbd.close()
    }

    @Test fun tappingTheUsbRowSwitchesToChargingOnly() {
        AppPreferences(app).apply { adbHost = adbd.host; adbPort = adbd.port; adbPairingPort = adbd.pairingPort }
        assertTrue(AdbPairingService.pair(app, "482913"))
        assertTrue(AdbShell.asUserRequest { AdbShell.ensureConnected(app) })
        UsbDefaultConfig.setViaShell(app, UsbDefaultMode.FILE_TRANSFER)
        rule.setContent { ReliabilityStep() }
        rule.onNodeWithText(app.getString(R.string.wizard_reliability_usb_button)).performClick()
        rule.waitUntil(10_000) {
            rule.onAllNodesWithText(app.getString(R.string.wizard_reliability_usb_done)).fetchSemanticsNodes().isNotEmpty()
        }
        assertEquals(UsbDefaultMode.CHARGING, UsbDefaultConfig.readViaShell(app))
    }
}
