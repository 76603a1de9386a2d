package com.evvirio.nimrecord.integrations.adb

/** The phone's USB debugging switch; [UNKNOWN] when the setting can't be read. */
enum class UsbDebuggingState {
    ON,
    OFF,
    UNKNOWN;

    val isOn: Boolean get() = this == ON
    val isOff: Boolean get() = this == OFF
}
