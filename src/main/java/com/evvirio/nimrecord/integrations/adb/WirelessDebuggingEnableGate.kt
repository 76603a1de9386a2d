package com.evvirio.nimrecord.integrations.adb

/**
 * Pure gate for the wireless-debugging enable control — whether it should be turned on now.
 */
object WirelessDebuggingEnableGate {

    /**
     * Decide the enable action.
     *
     *  - [alreadyOn]   the endpoint is already on — leave it alone.
     *  - [hasGrant]    the grant needed to write the setting is held.
     *  - [wifi]        WiFi connectivity; only NOT_CONNECTED blocks the write.
     *  - [userTurnedOff]   the user turned it off themselves; respected unless one of the
     *                      following overrides it:
     *  - [enforced]    an enforced request.
     *  - [userRequested]   the user explicitly asked for it in EvviRio.
     *  - [borrowingForLoopback]   it is needed for a loopback connection.
     */
    fun decide(
        alreadyOn: Boolean,
        hasGrant: Boolean,
        wifi: WifiState,
        userTurnedOff: Boolean = false,
        enforced: Boolean = false,
        userRequested: Boolean = false,
        borrowingForLoopback: Boolean = false,
    ): WirelessDebuggingEnable = when {
        // Order matters: alreadyOn wins even without a grant, and a missing grant is reported
        // before the user's choice or WiFi.
        alreadyOn -> WirelessDebuggingEnable.ALREADY_ON
        !hasGrant -> WirelessDebuggingEnable.NO_GRANT
        // Any one override flag is enough to set userTurnedOff aside.
        userTurnedOff && !enforced && !userRequested && !borrowingForLoopback -> WirelessDebuggingEnable.RESPECT_USER
        // UNKNOWN WiFi does not block; only a confirmed NOT_CONNECTED does, so a failed read still
        // writes.
        wifi == WifiState.NOT_CONNECTED -> WirelessDebuggingEnable.NO_WIFI
        else -> WirelessDebuggingEnable.WRITE
    }
}
