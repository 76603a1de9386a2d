package com.evvirio.nimrecord.server

import android.app.Application
import android.content.pm.PackageInfo
import androidx.test.core.app.ApplicationProvider
import com.evvirio.nimrecord.data.AppPreferences
import com.evvirio.nimrecord.data.PrivilegedMode
import com.evvirio.nimrecord.stubs.StandInShizuku
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import rikka.shizuku.Shizuku

/** Switching the privileged mode to Shizuku, with (the stand-in of) the Shizuku app. */
@RunWith(RobolectricTestRunner::class)
class ModeSwitchTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /** Shizuku's client state is static: each test starts with no Shizuku binder. */
    @After fun stopShizuku() = Shizuku.onBinderReceived(null, app.packageName)

    private fun installShizuku() =
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = RecorderBackend.SHIZUKU_PACKAGE })

    @Test fun shizukuIsReadyOnceRunningAndGranted() {
        installShizuku()
        StandInShizuku(grantsRequests = true).start(app.packageName)
        var answers = 0
        Shizuku.addRequestPermissionResultListener { _, _ -> answers++ }
        assertEquals(ModeSwitchResult.SHIZUKU_NO_PERMISSION, RecorderBackend.switchMode(app, PrivilegedMode.SHIZUKU))
        assertEquals(PrivilegedMode.SHIZUKU, AppPreferences(app).privilegedMode)
        ShizukuBackend.requestPermission()
        ShadowLooper.idleMainLooper()
        assertEquals(1, answers)
        assertEquals(ShizukuStatus.READY, RecorderBackend.shizukuStatus(app))
        assertEquals(ModeSwitchResult.READY, RecorderBackend.completeSwitch(app, PrivilegedMode.SHIZUKU))
    }

    @Test fun aRefusedPromptOrAStoppedShizukuSaysWhy() {
        assertEquals(ModeSwitchResult.SHIZUKU_NOT_INSTALLED, RecorderBackend.switchMode(app, PrivilegedMode.SHIZUKU))
        installShizuku()
        StandInShizuku(grantsRequests = false).start(app.packageName)
        ShizukuBackend.requestPermission()
        ShadowLooper.idleMainLooper()
        val result = RecorderBackend.switchMode(app, PrivilegedMode.SHIZUKU)
        assertEquals(ModeSwitchResult.SHIZUKU_NO_PERMISSION, result)
        assertEquals(false, result.isReady())
    }

    @Test fun standaloneWithoutAdbIsNotReady() {
        assertEquals(ModeSwitchResult.ADB_NOT_CONNECTED, RecorderBackend.switchMode(app, PrivilegedMode.STANDALONE))
    }
}
