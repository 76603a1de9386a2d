package com.evvirio.nimrecord.server

import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.IBinder
import com.evvirio.nimrecord.BuildConfig
import com.evvirio.nimrecord.data.AppPreferences
import com.evvirio.nimrecord.data.PrivilegedMode
import com.evvirio.nimrecord.integrations.adb.AdbShell
import com.evvirio.nimrecord.utils.AppLogger
import rikka.shizuku.Shizuku

/** Chooses and checks the backend that runs the privileged recorder. */
object RecorderBackend {

    private const val TAG = "CV:RecorderBackend"
    private const val LAUNCHER_TAG = "CV:RecorderLauncher"
    const val SHIZUKU_PACKAGE = "moe.shizuku.privileged.api"
    private const val CONNECT_TIMEOUT_MS = 15_000L

    /** The Shizuku user service this process bound, with the connection it was bound with. */
    @Volatile
    private var shizukuBinding: Pair<Shizuku.UserServiceArgs, ServiceConnection>? = null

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

    /**
     * Starts the recorder process through the current mode's backend unless it is connected, and
     * waits for it to connect. Blocking; true once it is connected.
     */
    fun ensureRunning(context: Context): Boolean {
        if (RecorderConnection.isConnected()) return true
        val started = when (BackendChoice.of(AppPreferences(context).privilegedMode)) {
            BackendChoice.ADB -> launchOverAdb(context)
            BackendChoice.SHIZUKU -> bindShizukuService(context)
        }
        if (!started) return false
        val deadline = System.nanoTime() + CONNECT_TIMEOUT_MS * 1_000_000
        while (!RecorderConnection.isConnected() && System.nanoTime() < deadline) Thread.sleep(100)
        val up = RecorderConnection.isConnected()
        if (up) runCatching { RecorderConnection.service?.killStaleRecorders() }
        AppLogger.i(LAUNCHER_TAG, if (up) "The recorder is up" else "The recorder did not connect within ${CONNECT_TIMEOUT_MS / 1000} s")
        return up
    }

    /** Ends the recorder that runs as a Shizuku user service; [reason] goes to the log. */
    fun retireShizukuService(reason: String) {
        AppLogger.i(TAG, "Retiring the Shizuku recorder: $reason")
        // Shizuku's own destroy transaction is not the recorder's destroy(), so that is called first.
        runCatching { RecorderConnection.service?.destroy() }
        shizukuBinding?.let { (args, connection) ->
            runCatching { Shizuku.unbindUserService(args, connection, true) }
                .onFailure { AppLogger.w(TAG, "Could not remove the Shizuku recorder: ${it.message}") }
        }
        shizukuBinding = null
        RecorderConnection.service = null
    }

    /** Runs the recorder with `app_process` in the ADB shell; it reports in to [RecorderBinderProvider]. */
    private fun launchOverAdb(context: Context): Boolean {
        val command = "CLASSPATH=${context.applicationInfo.sourceDir} nohup app_process /system/bin " +
            "--nice-name=${RecorderDaemon.PROCESS_NAME} ${RecorderDaemon::class.java.name} ${context.packageName} >/dev/null 2>&1 &"
        val response = AdbShell.asAdbUser(context, "starting the recorder") { AdbShell.shell(context, command) }
        if (response == null || response.exitCode != 0) {
            AppLogger.w(LAUNCHER_TAG, "Could not start the recorder over ADB: ${response?.allOutput?.trim() ?: "no ADB connection"}")
            return false
        }
        AppLogger.i(LAUNCHER_TAG, "Recorder started over ADB")
        return true
    }

    /** Binds the recorder as a Shizuku user service; Shizuku hands its binder to the connection. */
    private fun bindShizukuService(context: Context): Boolean {
        if (!ShizukuBackend.hasPermission()) {
            AppLogger.w(LAUNCHER_TAG, "Shizuku is not running or has not granted NimRecord")
            return false
        }
        val args = Shizuku.UserServiceArgs(ComponentName(context.packageName, RecorderDaemon::class.java.name))
            .processNameSuffix("recorder")
            .daemon(true)
            .version(BuildConfig.VERSION_CODE)
        val connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                RecorderConnection.service = IRecorderService.Stub.asInterface(binder)
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                RecorderConnection.service = null
            }
        }
        return try {
            Shizuku.bindUserService(args, connection)
            shizukuBinding = args to connection
            AppLogger.i(LAUNCHER_TAG, "Recorder bound through Shizuku")
            true
        } catch (e: Exception) {
            AppLogger.w(LAUNCHER_TAG, "Shizuku could not start the recorder: ${e.message}")
            false
        }
    }
}
