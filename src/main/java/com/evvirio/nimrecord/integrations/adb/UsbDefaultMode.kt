package com.evvirio.nimrecord.integrations.adb

/**
 * The USB mode a phone falls back to with nothing connected. [svcArg] is the function name for
 * the mode, empty where the mode has none.
 */
enum class UsbDefaultMode(val svcArg: String) {
    CHARGING(""), // no extra function
    FILE_TRANSFER("mtp"),
    PTP("ptp"),
    TETHERING("rndis"),
    MIDI("midi"),

    /** ADB/debugging mode. */
    DEBUGGING_ONLY("adb"),

    /**
     * CHARGING and UNKNOWN both carry an empty svcArg, so svcArg alone cannot tell them apart.
     */
    UNKNOWN("") // value we read but don't recognise
}
