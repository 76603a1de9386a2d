package com.evvirio.nimrecord.integrations.adb

import android.os.Build

/**
 * Some OEMs block `pm grant` from the ADB shell until an extra switch of theirs is on. Once a
 * shell grant has been refused and the app still lacks WRITE_SECURE_SETTINGS, the app advises
 * the user about that switch.
 */
object ShellGrantGate {

    /** What the last `pm grant` through the ADB shell did. */
    enum class GrantState { NOT_TRIED, GRANTED, REFUSED }

    /** An OEM switch that lets the ADB shell grant permissions. */
    enum class OemGate(val manufacturers: Set<String>) {
        /** Xiaomi, Redmi, POCO: "USB debugging (Security settings)". */
        XIAOMI_SECURITY_SETTINGS(setOf("xiaomi", "redmi", "poco")),
        /** OPPO, realme, OnePlus: "Disable permission monitoring". */
        OPPO_PERMISSION_MONITORING(setOf("oppo", "realme", "oneplus"));

        companion object {
            fun forManufacturer(manufacturer: String = Build.MANUFACTURER): OemGate? =
                entries.firstOrNull { manufacturer.lowercase() in it.manufacturers }
        }
    }

    fun shouldAdvise(state: GrantState, hasWriteSecureSettings: Boolean): Boolean =
        state == GrantState.REFUSED && !hasWriteSecureSettings
}
