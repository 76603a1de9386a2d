package com.evvirio.nimrecord.integrations.adb

/**
 * The outcome of [WirelessDebuggingEnableGate.decide] — what, if anything, the enable control does
 * this time.
 */
enum class WirelessDebuggingEnable {
    /** Already on — leave it be. */
    ALREADY_ON,

    /** No grant to write the setting. */
    NO_GRANT,

    /** The user turned it off themselves and nothing overrides that — honor it. */
    RESPECT_USER,

    /** Should be on, but no Wi-Fi link is connected. */
    NO_WIFI,

    /** Should be on and is not — write it. */
    WRITE,
}
