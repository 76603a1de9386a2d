package com.evvirio.nimrecord.system.diagnostics

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.evvirio.nimrecord.data.AppPreferences
import com.evvirio.nimrecord.integrations.adb.AdbPairingService
import com.evvirio.nimrecord.integrations.adb.AdbShell
import com.evvirio.nimrecord.stubs.StandInAdbd
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The system part of the bug report comes from the phone's log through the ADB shell. */
@RunWith(RobolectricTestRunner::class)
class BugReportTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val adbd = StandInAdbd(pairingCode = "271828", app.contentResolver)

    @After fun stop() {
        AdbShell.disconnect()
        adbd.close()
    }

    @Test fun systemLogIsCollectedSizedAndCombinedIntoTheSavedReport() {
        AppPreferences(app).apply { adbHost = adbd.host; adbPort = adbd.port; adbPairingPort = adbd.pairingPort }
        assertTrue(AdbPairingService.pair(app, "271828"))
        SystemLogCollector.onLoggingEnabled(app)
        assertEquals("main: ring buffer is 16M", AdbShell.shell(app, "logcat -g")!!.output.trim())
        AdbShell.shell(app, "echo hello")

        val system = SystemLogCollector.buildReport(app)!!.readText()
        assertTrue(system, system.contains("shell: echo hello"))
        val saved = ReportBundle.combine("app line\n", system)
        assertTrue(saved.startsWith("app line\n\n===== System log =====\n"))
        assertTrue(saved.endsWith(system))
        assertEquals("app only", ReportBundle.combine("app only", null))
        assertEquals("NimRecord-report-2026-03-04-0905.txt", ReportBundle.suggestedFileName(2026, 3, 4, 9, 5))
    }
}
