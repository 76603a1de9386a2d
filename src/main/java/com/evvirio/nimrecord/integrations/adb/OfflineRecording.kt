package com.evvirio.nimrecord.integrations.adb

import android.content.Context
import android.provider.Settings
import com.evvirio.nimrecord.data.AppPreferences
import com.evvirio.nimrecord.utils.AppLogger
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Offline recording: adbd restarted into TCP mode on [AppPreferences.adbLoopbackPort], so the app
 * reaches it on this phone without Wi-Fi. Arming needs an ADB connection, over wireless debugging,
 * which is borrowed for it (turned on if need be and off again once the loopback port answers);
 * USB debugging keeps adbd, and with it the port, running afterwards.
 */
object OfflineRecording {

    private const val TAG = "CV:OfflineRecording"
    private const val WIRELESS_DEBUGGING = "adb_wifi_enabled"
    /** How long adbd may take to restart and answer on the loopback port. */
    private const val PORT_WAIT_MS = 5_000L

    fun enable(context: Context): LoopbackArm {
        if (!AdbShell.isUsbDebuggingEnabled(context)) return LoopbackArm.NEEDS_USB_DEBUGGING.also(::log)
        val gate = WirelessDebuggingEnableGate.decide(
            alreadyOn = AdbShell.isWirelessDebuggingEnabled(context),
            hasGrant = AdbShell.hasWriteSecureSettings(context),
            wifi = WifiState.of(context),
            borrowingForLoopback = true,
        )
        when (gate) {
            WirelessDebuggingEnable.ALREADY_ON -> Unit
            WirelessDebuggingEnable.NO_WIFI -> return LoopbackArm.NO_WIFI.also(::log)
            WirelessDebuggingEnable.NO_GRANT, WirelessDebuggingEnable.RESPECT_USER ->
                return LoopbackArm.NEEDS_WIRELESS_DEBUGGING.also(::log)
            WirelessDebuggingEnable.WRITE -> AdbShell.enableWirelessDebugging(context)
        }
        val weEnabledIt = gate == WirelessDebuggingEnable.WRITE
        WirelessDebuggingLease.acquire()
        var result = LoopbackArm.NO_ADB_SERVICE
        try {
            result = arm(context)
        } finally {
            val plan = WirelessDebuggingPolicy.plan(AdbShell.isUsbDebuggingEnabled(context), result == LoopbackArm.ARMED)
            if (WirelessDebuggingLease.release() && WirelessDebuggingPolicy.mayRelease(plan, weEnabledIt)) {
                Settings.Global.putInt(context.contentResolver, WIRELESS_DEBUGGING, 0)
            }
        }
        return result.also(::log)
    }

    /** Restarts adbd out of TCP mode; the loopback port closes and the app goes back to wireless debugging. */
    fun disable(context: Context) {
        val prefs = AppPreferences(context)
        val answer = AdbShell.asUserRequest { AdbShell.service(context, "usb:") }
        prefs.isOfflineRecordingEnabled = false
        AppLogger.i(TAG, "Offline recording off (${answer?.trim() ?: "adbd not reached"})")
    }

    private fun arm(context: Context): LoopbackArm {
        val prefs = AppPreferences(context)
        if (!AdbShell.asUserRequest { AdbShell.ensureConnected(context) }) {
            return if (answers(prefs.adbHost, prefs.adbPort)) LoopbackArm.WIRELESS_DEBUGGING_REFUSED else LoopbackArm.NO_ADB_SERVICE
        }
        AdbShell.service(context, "tcpip:${prefs.adbLoopbackPort}") ?: return LoopbackArm.NO_ADB_SERVICE
        val end = System.nanoTime() + PORT_WAIT_MS * 1_000_000
        while (!AdbShell.connect(context, prefs.adbHost, prefs.adbLoopbackPort)) {
            if (System.nanoTime() > end) return LoopbackArm.PORT_DID_NOT_COME_UP
            Thread.sleep(200)
        }
        prefs.isOfflineRecordingEnabled = true
        return LoopbackArm.ARMED
    }

    /** True when something accepts connections at [host]:[port]. */
    private fun answers(host: String, port: Int): Boolean = runCatching {
        Socket().use { it.connect(InetSocketAddress(host, port), 2_000) }
    }.isSuccess

    private fun log(result: LoopbackArm) = AppLogger.i(TAG, "Arming the loopback port: $result")
}
