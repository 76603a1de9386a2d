package com.evvirio.nimrecord.integrations.adb

/**
 * The matrix for leaving wireless debugging.
 */
internal object WirelessDebuggingPolicy {

    /**
     * USB debugging ON: [WirelessDebuggingPlan.DROP_USB_KEEPS_ADBD].
     * USB debugging OFF: keep the transport.
     */
    fun plan(isUsbDebuggingEnabled: Boolean, isLoopbackArmed: Boolean): WirelessDebuggingPlan =
        if (isUsbDebuggingEnabled) {
            // USB keeps adbd reachable, so release then depends only on weEnabledIt.
            WirelessDebuggingPlan.DROP_USB_KEEPS_ADBD
        } else {
            // With USB debugging off this plan makes mayRelease false even when weEnabledIt is
            // true.
            WirelessDebuggingPlan.KEEP_ONLY_TRANSPORT
        }

    /**
     * True when wireless debugging must be held up because it is the only transport.
     */
    fun mustKeepWirelessDebugging(plan: WirelessDebuggingPlan): Boolean =
        plan == WirelessDebuggingPlan.KEEP_ONLY_TRANSPORT

    /**
     * Wireless debugging may only be turned off if we enabled it and it need not be kept.
     */
    fun mayRelease(plan: WirelessDebuggingPlan, weEnabledIt: Boolean): Boolean =
        weEnabledIt && !mustKeepWirelessDebugging(plan)
}
