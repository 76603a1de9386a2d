package com.evvirio.nimrecord.integrations.adb

import android.Manifest
import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.provider.Settings
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.evvirio.nimrecord.data.AppPreferences
import com.evvirio.nimrecord.stubs.StandInAdbd
import com.evvirio.nimrecord.ui.common.OfflinePhase
import com.evvirio.nimrecord.ui.common.disableOfflineRecording
import com.evvirio.nimrecord.ui.common.enableOfflineRecording
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread

/** Offline recording arms adbd's loopback port, borrowing wireless debugging for it, or says why not. */
@RunWith(RobolectricTestRunner::class)
class OfflineRecordingTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val adbd = StandInAdbd(pairingCode = "482913", app.contentResolver)
    private val prefs = AppPreferences(app)

    @Before fun pair() {
        prefs.apply { adbHost = adbd.host; adbPort = adbd.port; adbPairingPort = adbd.pairingPort }
        prefs.adbLoopbackPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        assertTrue(AdbPairingService.pair(app, "482913"))
        wifi(connected = true)
    }

    @After fun stop() {
        AdbShell.disconnect()
        adbd.close()
    }

    private fun global(name: String, value: Int) = Settings.Global.putInt(app.contentResolver, name, value)

    private fun wifi(connected: Boolean) {
        val cm = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        cm.clearAllNetworks()
        if (!connected) return
        val network = ShadowNetwork.newInstance(7)
        cm.addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        cm.setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) })
    }

    @Test fun armsOverBorrowedWirelessDebuggingThenAnswersWithoutIt() = runBlocking {
        global("adb_wifi_enabled", 0)
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS)
        val failure = mutableStateOf(LoopbackArm.NO_ADB_SERVICE)
        val phase = mutableStateOf(OfflinePhase.WORKING)
        var reported: Boolean? = null
        enableOfflineRecording(app, { reported = it }, failure, phase)
        assertEquals(LoopbackArm.ARMED, failure.value)
        assertEquals(OfflinePhase.SUCCESS, phase.value)
        assertEquals(true, reported)
        assertTrue(prefs.isOfflineRecordingEnabled)
        // Wireless debugging went back off; adbd still answers, on the loopback port.
        assertFalse(AdbShell.isWirelessDebuggingEnabled(app))
        AdbShell.disconnect()
        assertEquals("offline\n", AdbShell.asUserRequest { AdbShell.shell(app, "echo offline") }!!.output)

        disableOfflineRecording(app)
        assertFalse(prefs.isOfflineRecordingEnabled)
        assertFalse(AdbShell.asUserRequest { AdbShell.ensureConnected(app) })
    }

    @Test fun refusesWhatThePhonesSettingsRuleOut() {
        global("adb_enabled", 0)
        assertEquals(LoopbackArm.NEEDS_USB_DEBUGGING, OfflineRecording.enable(app))
        global("adb_enabled", 1)
        global("adb_wifi_enabled", 0)
        assertEquals(LoopbackArm.NEEDS_WIRELESS_DEBUGGING, OfflineRecording.enable(app))
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS)
        wifi(connected = false)
        assertEquals(LoopbackArm.NO_WIFI, OfflineRecording.enable(app))
        assertFalse(prefs.isOfflineRecordingEnabled)
    }

    @Test fun reportsWhatAdbdDoes() {
        StandInAdbd(pairingCode = "000000", app.contentResolver).use { stranger ->
            prefs.adbPort = stranger.port
            assertEquals(LoopbackArm.WIRELESS_DEBUGGING_REFUSED, OfflineRecording.enable(app))
        }
        prefs.adbPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        assertEquals(LoopbackArm.NO_ADB_SERVICE, OfflineRecording.enable(app))

        prefs.adbPort = adbd.port
        ServerSocket(prefs.adbLoopbackPort, 8, InetAddress.getLoopbackAddress()).use { squatter ->
            thread(isDaemon = true) { while (!squatter.isClosed) runCatching { squatter.accept().close() } }
            assertEquals(LoopbackArm.PORT_DID_NOT_COME_UP, OfflineRecording.enable(app))
        }
        assertFalse(prefs.isOfflineRecordingEnabled)
    }
}
