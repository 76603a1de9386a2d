package com.evvirio.nimrecord.integrations.adb

/**
 * Three-way result of a live USB-mode write.
 */
enum class UsbSetResult {
    /** The write was accepted; the applied mode is the requested one. */
    APPLIED,

    /** The change was refused because a recording is running. */
    BUSY_RECORDING,

    /** The write could not be carried out on this device. */
    UNAVAILABLE,
}
