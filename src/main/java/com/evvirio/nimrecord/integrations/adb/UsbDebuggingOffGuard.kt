package com.evvirio.nimrecord.integrations.adb

/** Decides whether turning USB debugging [on] or off needs the user's confirmation. */
object UsbDebuggingOffGuard {

    fun decide(on: Boolean, offlineRecordingEnabled: Boolean, wifi: WifiState): UsbDebuggingOff = when {
        on -> UsbDebuggingOff.PROCEED
        wifi == WifiState.NOT_CONNECTED -> UsbDebuggingOff.WARN_NO_WAY_IN
        offlineRecordingEnabled -> UsbDebuggingOff.WARN_OFFLINE
        else -> UsbDebuggingOff.PROCEED
    }
}
