package com.evvirio.nimrecord.integrations.adb

import android.Manifest
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.evvirio.nimrecord.data.AppPreferences
import com.evvirio.nimrecord.onboarding.OnboardingStatus
import com.evvirio.nimrecord.stubs.StandInAdbd
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Pairing with (the stand-in of) the phone's adbd, then the ADB shell the app drives. */
@RunWith(RobolectricTestRunner::class)
class AdbPairingTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val adbd = StandInAdbd(pairingCode = "482913")

    @Before fun pointAtTheStandIn() {
        AppPreferences(app).apply { adbHost = adbd.host; adbPort = adbd.port; adbPairingPort = adbd.pairingPort }
    }

    @After fun stop() {
        AdbShell.disconnect()
        adbd.close()
    }

    @Test fun theRightCodePairsAndTheShellThenConnectsAndHealsTheGrant() {
        assertFalse(AdbShell.asUserRequest { AdbShell.ensureConnected(app) })
        assertTrue(AdbPairingService.pair(app, "482913"))
        assertTrue(AppPreferences(app).isAdbPaired)
        assertTrue(AdbShell.asUserRequest { AdbShell.ensureConnected(app) })
        assertTrue(OnboardingStatus.check(app).adbConnected)

        adbd.onGrant = { pkg, permission -> if (pkg == app.packageName) shadowOf(app).grantPermissions(permission) }
        assertEquals(ShellGrantGate.GrantState.NOT_TRIED, AdbShell.shellGrantState(app))
        assertTrue(AdbShell.asUserRequest { AdbShell.tryHealWriteSecureSettings(app) })
        assertEquals(ShellGrantGate.GrantState.GRANTED, AdbShell.shellGrantState(app))
        assertEquals(127, AdbShell.shell(app, "svc nothing")!!.exitCode)
    }

    @Test fun aWrongCodeIsRefusedAndTheKeyStaysUnknown() {
        assertFalse(AdbPairingService.pair(app, "000000"))
        assertFalse(AppPreferences(app).isAdbPaired)
        assertFalse(AdbShell.asUserRequest { AdbShell.ensureConnected(app) })
        assertFalse(OnboardingStatus.check(app).adbConnected)
    }

    @Test fun aRefusedShellGrantIsAdvisedWithTheOemGate() {
        assertTrue(AdbPairingService.pair(app, "482913"))
        assertFalse(AdbShell.asUserRequest { AdbShell.tryHealWriteSecureSettings(app) })
        assertEquals(ShellGrantGate.GrantState.REFUSED, AdbShell.shellGrantState(app))
        assertTrue(ShellGrantGate.shouldAdvise(AdbShell.shellGrantState(app), AdbShell.hasWriteSecureSettings(app)))
        assertEquals(ShellGrantGate.OemGate.XIAOMI_SECURITY_SETTINGS, ShellGrantGate.OemGate.forManufacturer("Redmi"))
    }
}
