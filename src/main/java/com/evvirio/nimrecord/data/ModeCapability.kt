package com.evvirio.nimrecord.data

/**
 * One thing NimRecord can do, gated by the [PrivilegedMode] in use and the Android
 * release. A feature asks [isAvailable] before it runs.
 */
enum class ModeCapability {

    CARRIER_RECORDING,

    RESILIENT_RECORDING,

    VOIP_RECORDING,

    SPEAKER_ATTRIBUTION,

    OFFLINE_RECORDING,

    WIRELESS_DEBUGGING_CONTROL,

    DAEMON_KEEP_ALIVE,

    SILENT_UPDATE_INSTALL,

    TRANSCRIPTION,

    CLOUD_SYNC;

    /** Whether [mode] supplies this capability at all, ignoring the release floor. */
    fun isAvailableIn(mode: PrivilegedMode): Boolean = when (this) {
        // These are supplied by every mode, and some still have a release floor.
        CARRIER_RECORDING,
        RESILIENT_RECORDING,
        VOIP_RECORDING,
        SPEAKER_ATTRIBUTION,
        TRANSCRIPTION,
        CLOUD_SYNC -> true
        OFFLINE_RECORDING,
        WIRELESS_DEBUGGING_CONTROL,
        DAEMON_KEEP_ALIVE,
        SILENT_UPDATE_INSTALL -> !mode.needsShizuku
    }

    /**
     * The lowest SDK release that exposes this capability, 0 when it has no floor.
     */
    val minSdk: Int
        get() = when (this) {
            RESILIENT_RECORDING -> ANDROID_13
            // Example: VOIP_RECORDING on SDK 33 fails isAvailableOn, even in a mode that supplies
            // it.
            VOIP_RECORDING -> ANDROID_14
            else -> 0
        }

    /** The Android release matching [minSdk], or empty when there is none. */
    val minAndroidRelease: String
        get() = when (minSdk) {
            ANDROID_13 -> "13"
            ANDROID_14 -> "14"
            else -> ""
        }

    /** Whether [sdk] is new enough to expose it at all, ignoring which mode brought it. */
    fun isAvailableOn(sdk: Int): Boolean = sdk >= minSdk

    /**
     * Whether this is available both in [mode] and on [sdk].
     */
    fun isAvailable(mode: PrivilegedMode, sdk: Int): Boolean =
            isAvailableIn(mode) && isAvailableOn(sdk)

    companion object {
        // Android 13 is API level 33 and Android 14 is API level 34.
        private const val ANDROID_13 = 33
        private const val ANDROID_14 = 34

        /** Every capability that [mode] does not supply. */
        fun unavailableIn(mode: PrivilegedMode): Set<ModeCapability> =
                entries.filterNot { it.isAvailableIn(mode) }.toSet()
    }
}
