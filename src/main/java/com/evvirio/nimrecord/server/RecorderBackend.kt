package com.evvirio.nimrecord.server

import android.content.Context
import android.content.pm.PackageManager
import com.evvirio.nimrecord.data.AppPreferences
import com.evvirio.nimrecord.data.PrivilegedMode
import com.evvirio.nimrecord.integrations.adb.AdbShell
import com.evvirio.nimrecord.utils.AppLogger

/** Chooses and checks the backend that runs the privileged recorder. */
object RecorderBackend {

    private const val TAG = "CV:RecorderBackend"
    const val SHIZUKU_PACKAGE = "moe.shizuku.privileged.api"

    fun shizukuStatus(context: Context): ShizukuStatus = ShizukuStatus.of(
        isRunning = ShizukuBackend.isRunning(),
        hasPermission = ShizukuBackend.hasPermission(),
        isInstalled = try {
            context.packageManager.getPackageInfo(SHIZUKU_PACKAGE, 0)
            true
        } catch (_: PackageManager.NameNotFoundException) {
            false
        },
    )

    /** Leaves the current mode for [target] and reports whether [target] is ready. */
    fun switchMode(context: Context, target: PrivilegedMode): ModeSwitchResult {
        val current = AppPreferences(context).privilegedMode
        if (current != target) {
            AppLogger.i(TAG, "Switching from $current to $target")
            if (current == PrivilegedMode.STANDALONE) AdbShell.disconnect()
        }
        return completeSwitch(context, target)
    }

    /** Keeps [target] as the mode and checks what it needs: Shizuku running and granted, or an ADB connection. */
    fun completeSwitch(context: Context, target: PrivilegedMode): ModeSwitchResult {
        AppPreferences(context).privilegedMode = target
        val result = when (target) {
            PrivilegedMode.SHIZUKU -> when (shizukuStatus(context)) {
                ShizukuStatus.READY -> ModeSwitchResult.READY
                ShizukuStatus.NO_PERMISSION -> ModeSwitchResult.SHIZUKU_NO_PERMISSION
                ShizukuStatus.NOT_RUNNING -> ModeSwitchResult.SHIZUKU_NOT_RUNNING
                ShizukuStatus.NOT_INSTALLED -> ModeSwitchResult.SHIZUKU_NOT_INSTALLED
            }
            PrivilegedMode.STANDALONE ->
                if (AdbShell.asUserRequest { AdbShell.ensureConnected(context) }) ModeSwitchResult.READY
                else ModeSwitchResult.ADB_NOT_CONNECTED
        }
        AppLogger.i(TAG, "Mode $target: $result")
        return result
    }
}
