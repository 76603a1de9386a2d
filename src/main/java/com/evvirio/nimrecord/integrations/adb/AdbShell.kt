package com.evvirio.nimrecord.integrations.adb

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.SystemClock
import android.provider.Settings
import com.evvirio.nimrecord.data.AppPreferences
import com.evvirio.nimrecord.server.RecorderConnection
import com.evvirio.nimrecord.utils.AppLogger
import dadb.AdbKeyPair
import dadb.AdbShellResponse
import dadb.Dadb
import java.io.File

/**
 * The app as its own ADB client to the phone's adbd, and what the app reads of the phone's
 * debugging settings. The connection authenticates with the app's own RSA key, which pairing
 * (AdbPairingService) makes known to adbd.
 */
object AdbShell {

    private const val TAG = "CV:AdbConnectionService"
    private const val GRANTS_TAG = "CV:Grants"
    /** After a failed attempt that the user did not ask for, wait this long before trying again. */
    private const val RETRY_AFTER_MS = 30_000L

    @Volatile
    private var connection: Dadb? = null
    @Volatile
    private var lastFailureAt = 0L
    @Volatile
    private var grantState = ShellGrantGate.GrantState.NOT_TRIED

    @PublishedApi
    internal val userRequest = ThreadLocal<Boolean>()

    fun isConnected(): Boolean = connection != null

    /** Runs [block] as an attempt the user asked for: connecting is tried even right after a failure. */
    inline fun <T> asUserRequest(block: () -> T): T {
        val before = userRequest.get()
        userRequest.set(true)
        try {
            return block()
        } finally {
            userRequest.set(before)
        }
    }

    /** Runs [block], which uses the ADB connection for [reason]; the log tells who used it. */
    inline fun <T> asAdbUser(context: Context, reason: String, block: () -> T): T {
        AppLogger.d("CV:AdbConnectionService", "ADB used by $reason (${context.packageName})")
        return block()
    }

    /** Connects to adbd when not connected yet; true once a shell answers. */
    fun ensureConnected(context: Context): Boolean {
        connection?.let { live ->
            if (runCatching { live.shell("echo ok").exitCode == 0 }.getOrDefault(false)) return true
            disconnect()
        }
        if (userRequest.get() != true && SystemClock.elapsedRealtime() - lastFailureAt < RETRY_AFTER_MS && lastFailureAt > 0) {
            return false
        }
        val prefs = AppPreferences(context)
        // Offline recording's loopback port answers without Wi-Fi; wireless debugging's port is the other way in.
        val ports = listOfNotNull(prefs.adbLoopbackPort.takeIf { prefs.isOfflineRecordingEnabled }, prefs.adbPort)
        if (ports.any { connect(context, prefs.adbHost, it) }) return true
        lastFailureAt = SystemClock.elapsedRealtime()
        return false
    }

    /** Connects to adbd at [host]:[port], keeping the connection once a shell answers there. */
    internal fun connect(context: Context, host: String, port: Int): Boolean {
        var dadb: Dadb? = null
        return try {
            dadb = Dadb.create(host, port, keyPair(context))
            if (dadb.shell("echo ok").exitCode != 0) error("the shell did not answer")
            disconnect()
            connection = dadb
            AppLogger.i(TAG, "Connected to adbd at $host:$port")
            true
        } catch (e: Exception) {
            runCatching { dadb?.close() }
            AppLogger.w(TAG, "Could not connect to adbd at $host:$port: ${e.message}")
            false
        }
    }

    fun disconnect() {
        connection?.let { runCatching { it.close() } }
        connection = null
    }

    /** Test support: back to a new process's state (no connection, no failed attempt, no grant tried). */
    internal fun resetForTest() {
        disconnect()
        lastFailureAt = 0L
        grantState = ShellGrantGate.GrantState.NOT_TRIED
    }

    /** Runs [command] in the ADB shell; null when there is no connection or it broke. */
    fun shell(context: Context, command: String): AdbShellResponse? {
        if (!ensureConnected(context)) return null
        return try {
            connection?.shell(command)
        } catch (e: Exception) {
            AppLogger.w(TAG, "Shell command failed: ${e.message}")
            disconnect()
            null
        }
    }

    /**
     * Asks adbd for one of its own services (`tcpip:<port>`, `usb:`) and returns its answer; null
     * when there is no connection. adbd restarts for these, so the connection is dropped afterwards.
     */
    fun service(context: Context, name: String): String? {
        if (!ensureConnected(context)) return null
        return try {
            val stream = connection?.open(name) ?: return null
            // adbd may drop the connection while restarting, before its answer is read out.
            runCatching { stream.source.readUtf8() }.getOrDefault("").also { runCatching { stream.close() } }
        } catch (e: Exception) {
            AppLogger.w(TAG, "adbd service $name failed: ${e.message}")
            null
        } finally {
            disconnect()
        }
    }

    /** The app's ADB key pair, made on first use. */
    fun keyPair(context: Context): AdbKeyPair {
        val private = File(context.filesDir, "adbkey")
        val public = File(context.filesDir, "adbkey.pub")
        if (!private.exists() || !public.exists()) AdbKeyPair.generate(private, public)
        return AdbKeyPair.read(private, public)
    }

    fun isWirelessDebuggingEnabled(context: Context): Boolean =
        Settings.Global.getInt(context.contentResolver, "adb_wifi_enabled", 0) == 1

    /**
     * Turns wireless debugging on. With "Approve new Wi-Fi networks" on, the recorder allows the current
     * network for good, so the phone does not ask; otherwise the phone's own prompt stays.
     */
    fun enableWirelessDebugging(context: Context) {
        Settings.Global.putInt(context.contentResolver, "adb_wifi_enabled", 1)
        if (!AppPreferences(context).isWifiNetworkAutoApproveEnabled) return
        val approval = runCatching { RecorderConnection.service?.approveWirelessDebuggingNetwork(true) }.getOrNull()
        AppLogger.i(TAG, "Approving this Wi-Fi network for wireless debugging: ${approval ?: "the recorder is not connected"}")
    }

    fun usbDebuggingState(context: Context): UsbDebuggingState = try {
        if (Settings.Global.getInt(context.contentResolver, Settings.Global.ADB_ENABLED) == 1) {
            UsbDebuggingState.ON
        } else {
            UsbDebuggingState.OFF
        }
    } catch (_: Exception) {
        UsbDebuggingState.UNKNOWN
    }

    fun isUsbDebuggingEnabled(context: Context): Boolean = usbDebuggingState(context).isOn

    fun hasWriteSecureSettings(context: Context): Boolean =
        context.checkSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS) == PackageManager.PERMISSION_GRANTED

    fun shellGrantState(context: Context): ShellGrantGate.GrantState =
        if (hasWriteSecureSettings(context)) ShellGrantGate.GrantState.GRANTED else grantState

    /** The OEM switch that blocks shell grants on this phone, if it has one. */
    fun oemGate(context: Context): ShellGrantGate.OemGate? = ShellGrantGate.OemGate.forManufacturer()

    /** Grants the app WRITE_SECURE_SETTINGS through the ADB shell when it lacks it; true when it has it. */
    fun tryHealWriteSecureSettings(context: Context): Boolean {
        if (hasWriteSecureSettings(context)) return true
        val response = shell(context, "pm grant ${context.packageName} ${Manifest.permission.WRITE_SECURE_SETTINGS}")
            ?: return false
        val healed = response.exitCode == 0 && hasWriteSecureSettings(context)
        grantState = if (healed) ShellGrantGate.GrantState.GRANTED else ShellGrantGate.GrantState.REFUSED
        AppLogger.i(GRANTS_TAG, "WRITE_SECURE_SETTINGS through the shell: $grantState ${response.allOutput.trim()}")
        return healed
    }
}
