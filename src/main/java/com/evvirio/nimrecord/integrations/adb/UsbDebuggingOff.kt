package com.evvirio.nimrecord.integrations.adb

/** Whether changing USB debugging goes ahead at once or asks the user first, and with which warning. */
enum class UsbDebuggingOff {
    PROCEED,

    /** Neither USB debugging nor Wi-Fi would be left for the recorder to reconnect through. */
    WARN_NO_WAY_IN,

    /** Offline recording's loopback port stops with USB debugging. */
    WARN_OFFLINE,
}
