package com.evvirio.nimrecord.services.boot

import android.Manifest
import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.evvirio.nimrecord.data.AppPreferences
import com.evvirio.nimrecord.integrations.adb.AdbPairingService
import com.evvirio.nimrecord.integrations.adb.AdbShell
import com.evvirio.nimrecord.server.RecorderConnection
import com.evvirio.nimrecord.services.recording.DaemonKeepAliveService
import com.evvirio.nimrecord.stubs.StandInAdbd
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** After an update in place, the plan is carried out: the grant healed, the keep-alive and the recorder back. */
@RunWith(RobolectricTestRunner::class)
class UpdateReplacedReceiverTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val adbd = StandInAdbd(pairingCode = "864200")

    @After fun stop() {
        RecorderConnection.service?.destroy()
        RecorderConnection.service = null
        AdbShell.resetForTest()
        adbd.close()
    }

    @Test fun anUpdateInStandaloneModeHealsTheGrantAndBringsTheRecorderBack() {
        AppPreferences(app).apply { adbHost = adbd.host; adbPort = adbd.port; adbPairingPort = adbd.pairingPort }
        assertTrue(AdbPairingService.pair(app, "864200"))
        assertTrue(AdbShell.asUserRequest { AdbShell.ensureConnected(app) }) // as pairing leaves it
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_SECURE_SETTINGS)
        adbd.onGrant = { pkg, permission -> if (pkg == app.packageName) shadowOf(app).grantPermissions(permission) }

        app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.packageName))
        ShadowLooper.idleMainLooper()
        val deadline = System.currentTimeMillis() + 20_000
        while (!RecorderConnection.isConnected()) {
            check(System.currentTimeMillis() < deadline) { "the recorder did not come back" }
            Thread.sleep(50)
        }
        assertTrue(AdbShell.hasWriteSecureSettings(app))
        assertEquals(DaemonKeepAliveService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }
}
