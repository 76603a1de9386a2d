package com.evvirio.nimrecord.transcription

/**
 * The recording transcription is running on right now, shared process-wide.
 *
 * Held in memory only.
 */
object TranscriptionInFlight {

    /**
     * Volatile so a claim made on one thread is seen by readers on others.
     */
    @Volatile
    private var current: String? = null

    /** What is transcribing now. */
    val displayName: String? get() = current

    /**
     * Overwrites any existing claim.
     */
    fun claim(displayName: String) {
        current = displayName
    }

    /** Clears the claim only if it is still [displayName], so a caller cannot release
     *  someone else's claim. */
    fun release(displayName: String) {
        if (current == displayName) current = null
    }

    /**
     * Clears the claim whoever holds it.
     */
    fun releaseAll() { current = null }

    /** Whether the recording transcribing now is one of [displayNames]. */
    fun isAmong(displayNames: Collection<String>): Boolean {
        // Read once, so a concurrent release cannot change the value between the null check and
        // the lookup.
        val running = current ?: return false
        return running in displayNames
    }

}
