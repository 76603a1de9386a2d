package com.evvirio.nimrecord.integrations.adb

/**
 * How to leave wireless debugging.
 */
enum class WirelessDebuggingPlan {
    /**
     * USB debugging is ON: wireless debugging may be dropped.
     */
    DROP_USB_KEEPS_ADBD,

    /**
     * USB debugging is OFF: wireless debugging must be kept as the only transport.
     */
    KEEP_ONLY_TRANSPORT,
}
