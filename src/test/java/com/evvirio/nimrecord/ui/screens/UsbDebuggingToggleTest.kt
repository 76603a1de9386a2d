package com.evvirio.nimrecord.ui.screens

import android.net.ConnectivityManager
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.evvirio.nimrecord.R
import com.evvirio.nimrecord.integrations.adb.UsbDebuggingOff
import com.evvirio.nimrecord.integrations.adb.UsbDebuggingOffGuard
import com.evvirio.nimrecord.integrations.adb.WifiState
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The USB debugging switch asks first when turning it off would cut the recorder off. */
@RunWith(RobolectricTestRunner::class)
class UsbDebuggingToggleTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun turningItOffWithoutWifiWarnsThenTurnsItOff() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        Settings.Global.putInt(activity.contentResolver, Settings.Global.ADB_ENABLED, 1)
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).clearAllNetworks()
        activity.setContent { UsbDebuggingToggle() }

        rule.onNodeWithText(activity.getString(R.string.settings_usb_debugging_label)).performClick()
        rule.onNodeWithText(activity.getString(R.string.usb_debugging_off_warn_no_way_in)).assertIsDisplayed()
        assertEquals(1, Settings.Global.getInt(activity.contentResolver, Settings.Global.ADB_ENABLED))

        rule.onNodeWithText(activity.getString(R.string.usb_debugging_off_proceed)).performClick()
        assertEquals(0, Settings.Global.getInt(activity.contentResolver, Settings.Global.ADB_ENABLED))
        rule.onNodeWithText(activity.getString(R.string.settings_usb_debugging_recommended)).assertIsDisplayed()
    }

    @Test fun theGuardWarnsOnlyWhenTurningOffCostsAWayIn() {
        assertEquals(UsbDebuggingOff.PROCEED, UsbDebuggingOffGuard.decide(true, true, WifiState.NOT_CONNECTED))
        assertEquals(UsbDebuggingOff.PROCEED, UsbDebuggingOffGuard.decide(false, false, WifiState.CONNECTED))
        assertEquals(UsbDebuggingOff.WARN_OFFLINE, UsbDebuggingOffGuard.decide(false, true, WifiState.CONNECTED))
        assertEquals(UsbDebuggingOff.WARN_NO_WAY_IN, UsbDebuggingOffGuard.decide(false, true, WifiState.NOT_CONNECTED))
    }
}
