package com.evvirio.nimrecord.data.transcripts

import java.util.Locale

/**
 * Canonical form of a **tag name**: the code that decides whether two tag entries are the same
 * tag. Pure and stateless; "is this the same tag" is a comparison over names.
 */
object TagName {

    /** Longest tag name, in characters. Longer names are clamped, not rejected. */
    const val MAX_LENGTH: Int = 32

    /**
     * Trims [input], collapses runs of whitespace to one space and clamps the result to
     * [MAX_LENGTH] characters. Returns null when nothing is left.
     *
     * @param existing tag names already in use. When one of them equals the result ignoring case,
     *   that entry's spelling is returned instead.
     */
    fun canonical(input: String, existing: Collection<String> = emptyList()): String? {
        // Example: "  Team   notes " becomes "Team notes".
        val typed = input.trim().replace(Regex("\\s+"), " ")
        if (typed.isEmpty()) return null
        // The cut can end on a space, so the result may be shorter than MAX_LENGTH: 31 letters
        // then a space keep 31.
        val clamped = if (typed.length > MAX_LENGTH) typed.take(MAX_LENGTH).trimEnd() else typed
        // Checked again after the clamp.
        if (clamped.isEmpty()) return null
        // Existing names are compared as stored, not canonicalised, and the first match wins.
        return existing.firstOrNull { it.equalsIgnoringCase(clamped) } ?: clamped
    }

    /** Whether [input], once canonical, equals [other] ignoring case. */
    fun matches(input: String, other: String): Boolean =
        canonical(input)?.equalsIgnoringCase(other) == true

    /**
     * Locale.ROOT keeps the result independent of the device language.
     */
    private fun String.equalsIgnoringCase(other: String): Boolean =
        lowercase(Locale.ROOT) == other.lowercase(Locale.ROOT)
}
