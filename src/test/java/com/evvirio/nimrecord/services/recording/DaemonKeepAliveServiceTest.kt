package com.evvirio.nimrecord.services.recording

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import com.evvirio.nimrecord.data.AppPreferences
import com.evvirio.nimrecord.data.PrivilegedMode
import com.evvirio.nimrecord.integrations.adb.AdbPairingService
import com.evvirio.nimrecord.integrations.adb.AdbShell
import com.evvirio.nimrecord.server.RecorderConnection
import com.evvirio.nimrecord.stubs.StandInAdbd
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** The keep-alive brings the recorder back and owns the status notice between recordings. */
@RunWith(RobolectricTestRunner::class)
class DaemonKeepAliveServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val adbd = StandInAdbd(pairingCode = "975310", app.contentResolver)
    private val notifications = app.getSystemService(NotificationManager::class.java)

    @After fun stop() {
        RecorderConnection.service?.destroy()
        RecorderConnection.service = null
        AdbShell.resetForTest()
        adbd.close()
        SharedStatusNotice.resetForTest()
    }

    /** Pairs, sets wireless debugging to [wirelessDebugging], starts the keep-alive and waits for the recorder. */
    private fun startAndAwaitRecorder(wirelessDebugging: Int): ServiceController<DaemonKeepAliveService> {
        AppPreferences(app).apply { adbHost = adbd.host; adbPort = adbd.port; adbPairingPort = adbd.pairingPort }
        assertTrue(AdbPairingService.pair(app, "975310"))
        Settings.Global.putInt(app.contentResolver, "adb_wifi_enabled", wirelessDebugging)
        val service = Robolectric.buildService(DaemonKeepAliveService::class.java).create().startCommand(0, 1)
        val deadline = System.currentTimeMillis() + 20_000
        while (!RecorderConnection.isConnected()) {
            check(System.currentTimeMillis() < deadline) { "the recorder did not come back" }
            Thread.sleep(50)
        }
        return service
    }

    @Test fun withRecordingOnItStartsTheMissingRecorderAndKeepsTheStandbyNotice() {
        val service = startAndAwaitRecorder(wirelessDebugging = 1)
        SharedStatusNotice.claim(RecordingNotificationHelper(app).recording("+15550123"))
        SharedStatusNotice.release()
        assertEquals("recorder_status", shadowOf(notifications).getNotification(SharedStatusNotice.ID).channelId)
        service.destroy()
    }

    @Test fun keepingWirelessDebuggingOnTurnsItBackOnAndReconnects() {
        AppPreferences(app).isWirelessDebuggingEnforced = true
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS)
        startAndAwaitRecorder(wirelessDebugging = 0).destroy()
        assertTrue(AdbShell.isWirelessDebuggingEnabled(app))
    }

    @Test fun inShizukuModeWithoutAppCallsItIsNotNeeded() {
        AppPreferences(app).privilegedMode = PrivilegedMode.SHIZUKU
        val service = Robolectric.buildService(DaemonKeepAliveService::class.java).create().startCommand(0, 1).get()
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
