package com.evvirio.nimrecord.onboarding

import android.Manifest
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.evvirio.nimrecord.data.AppPreferences
import com.evvirio.nimrecord.integrations.adb.AdbPairingService
import com.evvirio.nimrecord.integrations.adb.AdbShell
import com.evvirio.nimrecord.stubs.StandInAdbd
import com.evvirio.nimrecord.ui.viewmodels.PermissionsViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** "Grant access" asks for what is missing, one step at a time, in onboarding's order. */
@RunWith(RobolectricTestRunner::class)
class GrantAccessTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val viewModel = PermissionsViewModel(app)

    @After fun disconnect() = AdbShell.disconnect()

    private fun step(status: OnboardingStatus.Status): List<String> {
        val asked = mutableListOf<String>()
        viewModel.onGrantAccess(
            status = status,
            requestRuntimePermission = { asked += it },
            launchFolderPicker = { asked += "folder" },
            onRequestBatteryExemption = { asked += "battery" },
            onPermissionGranted = { asked += "refresh" },
        )
        ShadowLooper.idleMainLooper()
        return asked
    }

    @Test fun walksTheMissingStepsInOrder() {
        var status = OnboardingStatus.check(app)
        assertFalse(status.isComplete())
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), step(status)) // its launcher's result refreshes
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        status = OnboardingStatus.check(app).copy(adbConnected = true)
        assertEquals(listOf(Manifest.permission.READ_CONTACTS), step(status))
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        assertEquals(Manifest.permission.READ_PHONE_STATE, step(OnboardingStatus.check(app).copy(adbConnected = true))[0])
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        assertEquals(Manifest.permission.READ_CALL_LOG, step(OnboardingStatus.check(app).copy(adbConnected = true))[0])
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG)
        assertEquals("battery", step(OnboardingStatus.check(app).copy(adbConnected = true))[0])
        val complete = OnboardingStatus.check(app).copy(adbConnected = true, batteryExempted = true)
        assertTrue(complete.isComplete())
        assertEquals(listOf("refresh"), step(complete))
    }

    @Test fun withoutAnAdbConnectionItStartsPairing() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        StandInAdbd(pairingCode = "482913").use { adbd ->
            AppPreferences(app).apply { adbHost = adbd.host; adbPort = adbd.port }
            val asked = step(OnboardingStatus.check(app))
            // The connection is checked on the IO dispatcher; pairing starts once it has failed.
            val end = System.currentTimeMillis() + 20_000
            var started = shadowOf(app).nextStartedService
            while (started == null && System.currentTimeMillis() < end) {
                Thread.sleep(10)
                ShadowLooper.idleMainLooper()
                started = shadowOf(app).nextStartedService
            }
            assertEquals(AdbPairingService::class.java.name, started!!.component!!.className)
            assertEquals(listOf("refresh"), asked) // once, when the check is done
        }
    }
}
