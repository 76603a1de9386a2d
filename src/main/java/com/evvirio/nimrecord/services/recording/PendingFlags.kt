package com.evvirio.nimrecord.services.recording

/**
 * In-memory, per-call record of flag offsets (ms into a call's audio).
 *
 * Cleared at the start of every call ([beginCall]).
 * Read it via [count] and read + clear via [drain].
 */
object PendingFlags {
    private val offsetsMs = mutableListOf<Long>()

    /** Clear pending offsets for a new call. */
    @Synchronized fun beginCall() { offsetsMs.clear() }

    /** Record a flag at [offsetMs] ms into the current call's audio. */
    @Synchronized fun add(offsetMs: Long) { offsetsMs.add(offsetMs) }

    /** @return the number of offsets recorded for the current call so far. */
    @Synchronized fun count(): Int = offsetsMs.size

    /** Return a defensive copy of the offsets and clear the list. */
    @Synchronized
    fun drain(): List<Long> {
        // Copy before clearing so the returned list survives the clear; both run under one lock,
        // so a concurrent add cannot fall between them and be lost.
        val out = offsetsMs.toList()
        offsetsMs.clear()
        return out
    }
}
