package com.evvirio.nimrecord.system.diagnostics

import android.content.Context
import com.evvirio.nimrecord.integrations.adb.AdbShell
import java.io.File

/**
 * The phone's own log (logcat), read and sized through the privileged ADB shell. The user asks for
 * each of these, so a recent failed connection doesn't hold them back.
 */
object SystemLogCollector {
    private const val RING_ON = "16M"
    private const val RING_OFF = "256K"

    /** Enlarges the log ring so that a later report reaches further back. */
    fun onLoggingEnabled(context: Context) = setRing(context, RING_ON)

    fun onLoggingDisabled(context: Context) = setRing(context, RING_OFF)

    /** The log dumped to a file in the cache; null without a shell or when the log is empty. */
    fun buildReport(context: Context): File? {
        val response = AdbShell.asUserRequest { AdbShell.shell(context, "logcat -d -v threadtime") } ?: return null
        if (response.exitCode != 0 || response.output.isBlank()) return null
        return File(context.cacheDir, "nimrecord-system-log.txt").apply { writeText(response.output) }
    }

    private fun setRing(context: Context, size: String) {
        val response = AdbShell.asUserRequest { AdbShell.shell(context, "logcat -G $size") } ?: error("no ADB shell")
        check(response.exitCode == 0) { response.errorOutput.trim() }
    }
}
