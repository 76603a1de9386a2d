package com.evvirio.nimrecord.data.health

import com.evvirio.nimrecord.data.AppPreferences

/**
 * A fingerprint of the inputs a setup-health proof holds over — recording folder,
 * Drive folder, storage target, ADB pairing. The derivation compares the stamped
 * fingerprint with the live one, so a setup change turns the proof into
 * [SetupHealth.StaleAfterChange] and a restored setup re-arms it.
 */
object SetupFingerprint {
    private const val RADIX_HEX = 16

    /**
     * Null URIs join as empty strings. String.hashCode is 32-bit, so two different setups can
     * collide and keep a proof verified.
     */
    fun of(prefs: AppPreferences): String = listOf(
        prefs.recordingFolderUri?.toString().orEmpty(),
        prefs.driveFolderUri?.toString().orEmpty(),
        prefs.storageTarget.key,
        prefs.isAdbPaired.toString(),
        "1",
    ).joinToString("|").hashCode().toString(RADIX_HEX)
}
