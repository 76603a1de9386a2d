package com.evvirio.nimrecord.server.speakers

/**
 * Which tape a span of audio sits on, with a short [key] for each.
 */
enum class SpeakerChannel(val key: String) {
    A("A"),

    B("B"),

    /** Both tapes at once. */
    BOTH("+"),

    /** Silence on both tapes. */
    SILENCE("-");

    companion object {
        /**
         * Returns null for any key that matches no entry, including an empty one.
         */
        fun fromKey(key: String): SpeakerChannel? = entries.firstOrNull { it.key == key }
    }
}
