package com.evvirio.nimrecord.server

import com.evvirio.nimrecord.stubs.AdbManager
import com.evvirio.nimrecord.utils.AppLogger

/**
 * Approves the phone's current Wi-Fi network for Wireless debugging.
 *
 * The network is read from `cmd wifi status`; a missing SSID or the placeholder BSSID means
 * there is nothing to approve.
 */
object WirelessDebuggingApproval {

    private const val TAG = "CV:WdApproval"

    /** The all-zero placeholder shown to an app that is not allowed to read the real BSSID. */
    private const val PLACEHOLDER_BSSID = "02:00:00:00:00:00"

    /** Matches `WifiInfo: SSID: <ssid>, BSSID: <bssid>` in the `cmd wifi status` output. */
    private val WIFI_INFO = Regex(
        """WifiInfo: SSID: (.*?), BSSID: ([0-9A-Fa-f]{2}(?::[0-9A-Fa-f]{2}){5})"""
    )

    private const val UNKNOWN_SSID = "<unknown ssid>"

    /**
     * Approves the current network, returning how that went.
     */
    fun approveCurrentNetwork(alwaysAllow: Boolean): NetworkApproval {
        val identity = parseWifiStatus(AdbManager.wifiStatus())
        if (identity == null) {
            AppLogger.i(TAG, "No Wi-Fi network to approve")
            return NetworkApproval.NO_WIFI_IDENTITY
        }
        // Any exception thrown while finding or invoking the method is logged and reported as
        // FAILED instead of propagating to the caller.
        return runCatching { callAllow(identity, alwaysAllow) }
            .onFailure { e ->
                AppLogger.w(TAG, "allowWirelessDebugging failed: ${e.javaClass.simpleName}: ${e.message}")
            }
            .getOrDefault(NetworkApproval.FAILED)
    }

    /**
     * Extracts the Wi-Fi identity from `cmd wifi status`, or null when there is nothing
     * approvable: no match, the SSID is missing or unknown, or the [PLACEHOLDER_BSSID] is in play.
     */
    fun parseWifiStatus(output: String): WifiIdentity? {
        // Only the first WifiInfo line in the output is used.
        val match = WIFI_INFO.find(output) ?: return null
        val ssid = match.groupValues[1].trim()
        // Lowercased so the comparison with PLACEHOLDER_BSSID holds whatever case the output uses.
        val bssid = match.groupValues[2].lowercase()
        // An SSID given as a bare pair of quotes is treated like an empty one.
        if (ssid.isEmpty() || ssid == UNKNOWN_SSID || ssid == "\"\"") return null
        if (bssid == PLACEHOLDER_BSSID) return null
        return WifiIdentity(ssid, bssid)
    }

    // Reflective call into the hidden IAdbManager.
    private fun callAllow(identity: WifiIdentity, alwaysAllow: Boolean): NetworkApproval {
        val manager: Any = AdbManager

        // The first allowWirelessDebugging overload whose arity we know how to fill.
        val method = manager.javaClass.methods
            .filter { it.name == "allowWirelessDebugging" }
            .firstNotNullOfOrNull { candidate ->
                argumentsFor(candidate.parameterCount, identity, alwaysAllow)?.let { candidate to it }
            }
            ?: run {
                // No overload with two or three parameters, so nothing is invoked; this is
                // reported as UNSUPPORTED, not FAILED.
                AppLogger.w(TAG, "allowWirelessDebugging has no shape we know")
                return NetworkApproval.UNSUPPORTED
            }

        // Exceptions from the invoked method surface here and are caught in approveCurrentNetwork.
        method.first.invoke(manager, *method.second)
        AppLogger.i(TAG, "Approved Wi-Fi ${identity.ssid} for Wireless debugging (alwaysAllow=$alwaysAllow)")
        return NetworkApproval.APPROVED
    }

    /**
     * The argument list for the arity we recognise, or null when we have no conversion for it.
     */
    fun argumentsFor(parameterCount: Int, identity: WifiIdentity, alwaysAllow: Boolean): Array<Any>? =
        when (parameterCount) {
            // The argument order is alwaysAllow, BSSID, SSID; the two-argument form only drops the
            // SSID.
            3 -> arrayOf(alwaysAllow, identity.bssid, identity.ssid)
            2 -> arrayOf(alwaysAllow, identity.bssid)
            else -> null
        }
}
