package com.evvirio.nimrecord.integrations.adb

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/**
 * Coarse WiFi-link connectivity: only *whether* a WiFi network is present, never *which* SSID or
 * BSSID.
 */
enum class WifiState {
    CONNECTED,
    NOT_CONNECTED,
    UNKNOWN;

    companion object {
        /** Best-effort read via the connectivity service; never throws. */
        fun of(context: Context): WifiState {
            return try {
                val cm = context.getSystemService(ConnectivityManager::class.java)
                    ?: return UNKNOWN
                // Any network with a WiFi transport counts; with no networks at all the result is
                // NOT_CONNECTED.
                val connected = cm.allNetworks.any { network ->
                    val caps = cm.getNetworkCapabilities(network) ?: return@any false
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                }
                if (connected) {
                    CONNECTED
                } else {
                    NOT_CONNECTED
                }
            } catch (_: Throwable) {
                UNKNOWN
            }
        }
    }
}
