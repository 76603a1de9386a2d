package com.evvirio.nimrecord.server

/**
 * The Wi-Fi the phone is currently connected to.
 */
data class WifiIdentity(val ssid: String, val bssid: String)
