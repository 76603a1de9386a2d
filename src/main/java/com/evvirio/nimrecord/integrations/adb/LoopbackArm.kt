package com.evvirio.nimrecord.integrations.adb

/** What arming adbd's loopback TCP port for offline recording came to. */
enum class LoopbackArm {
    /** adbd answers the app on the loopback port. */
    ARMED,

    /** Wireless debugging is off and the app may not turn it on. */
    NEEDS_WIRELESS_DEBUGGING,

    /** Wireless debugging is off and there is no Wi-Fi to turn it on with. */
    NO_WIFI,

    /** Nothing answered at adbd's port. */
    NO_ADB_SERVICE,

    /** Without USB debugging adbd, and with it the loopback port, stops once wireless debugging goes off. */
    NEEDS_USB_DEBUGGING,

    /** adbd answered but did not accept the app's key. */
    WIRELESS_DEBUGGING_REFUSED,

    /** adbd took the request but the loopback port never answered. */
    PORT_DID_NOT_COME_UP,
}
