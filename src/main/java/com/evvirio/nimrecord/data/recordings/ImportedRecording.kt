package com.evvirio.nimrecord.data.recordings

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Names of audio files imported from other apps: `imported_<kind>_<yyyyMMdd_HHmmss>_<original name>.<ext>`.
 * The prefix keeps them apart from the app's own recordings (no merge, no cloud copy).
 */
object ImportedRecording {
    private const val PREFIX = "imported_"
    private val NAME = Regex("""^imported_[a-z]+_\d{8}_\d{6}_(.+)\.[^.]+$""")
    private val UNSAFE = Regex("""[\\/:*?"<>|\p{Cntrl}]+""")
    private const val MAX_ORIGINAL = 80

    /** What the imported audio is. */
    enum class Kind(val key: String) {
        /** A call recorded elsewhere. */
        CALL("call"),

        /** Any other audio (a voice note, a meeting). */
        AUDIO("audio"),
    }

    fun isImported(displayName: String): Boolean = displayName.startsWith(PREFIX)

    /** The stored name of [originalName] imported at [importedAtMillis], with [extension]. */
    fun nameFor(importedAtMillis: Long, originalName: String, extension: String, kind: Kind): String {
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date(importedAtMillis))
        val original = originalName.substringBeforeLast('.').replace(UNSAFE, "_").trim().take(MAX_ORIGINAL)
            .ifEmpty { "audio" }
        return "$PREFIX${kind.key}_${stamp}_$original.$extension"
    }

    /** The original name an imported recording is shown by; null for the app's own recordings. */
    fun labelOf(displayName: String): String? = NAME.find(displayName)?.groupValues?.get(1)
}
