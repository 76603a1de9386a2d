package com.evvirio.nimrecord.services.recording

import android.app.Application
import android.content.pm.PackageInfo
import android.service.quicksettings.Tile
import androidx.test.core.app.ApplicationProvider
import com.evvirio.nimrecord.data.AppPreferences
import com.evvirio.nimrecord.data.PrivilegedMode
import com.evvirio.nimrecord.data.RecordingState
import com.evvirio.nimrecord.integrations.adb.AdbPairingService
import com.evvirio.nimrecord.integrations.adb.AdbShell
import com.evvirio.nimrecord.server.RecorderBackend
import com.evvirio.nimrecord.server.RecorderConnection
import com.evvirio.nimrecord.stubs.StandInAdbd
import com.evvirio.nimrecord.stubs.StandInShizuku
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import rikka.shizuku.Shizuku

/** The tile and the home switch turn recording on (the recorder is started and connected) and off (it is retired). */
@RunWith(RobolectricTestRunner::class)
class RecordingSwitchTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val adbd = StandInAdbd(pairingCode = "246810")

    @After fun stop() {
        RecorderConnection.service?.destroy()
        RecorderConnection.service = null
        AdbShell.resetForTest()
        adbd.close()
        Shizuku.onBinderReceived(null, app.packageName)
    }

    @Test fun theTileStartsTheRecorderOverAdbAndRetiresIt() {
        AppPreferences(app).apply {
            adbHost = adbd.host; adbPort = adbd.port; adbPairingPort = adbd.pairingPort
            recordingState = RecordingState.STOPPED
        }
        assertTrue(AdbPairingService.pair(app, "246810"))
        assertTrue(AdbShell.asUserRequest { AdbShell.ensureConnected(app) }) // as pairing leaves it
        val tile = Robolectric.buildService(RecordingTileService::class.java).create().get()
        tile.onStartListening()
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)

        tile.onClick()
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
        awaitTrue { RecorderConnection.isConnected() }
        assertEquals(RecordingState.ACTIVE, AppPreferences(app).recordingState)
        assertEquals(DaemonKeepAliveService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        val recorder = RecorderConnection.service!!

        tile.onClick()
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
        awaitTrue { !recorder.asBinder().isBinderAlive }
        assertFalse("its death reached the connection", RecorderConnection.connected.value)
        assertEquals(DaemonKeepAliveService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test fun theHomeSwitchBindsTheRecorderThroughShizukuAndRetiresIt() {
        AppPreferences(app).apply { privilegedMode = PrivilegedMode.SHIZUKU; recordingState = RecordingState.STOPPED }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = RecorderBackend.SHIZUKU_PACKAGE })
        StandInShizuku(grantsRequests = true).apply { start(app.packageName); requestPermission(0) }

        RecordingSwitch.apply(app, RecordingState.ACTIVE)
        awaitTrue { ShadowLooper.idleMainLooper(); RecorderConnection.isConnected() }
        val recorder = RecorderConnection.service!!

        RecordingSwitch.apply(app, RecordingState.STOPPED)
        ShadowLooper.idleMainLooper()
        assertFalse(recorder.asBinder().isBinderAlive)
        assertFalse(RecorderConnection.isConnected())
    }

    private fun awaitTrue(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(50)
        }
    }
}
