package com.evvirio.nimrecord.data

/**
 * Which call channel carries the far side of the call.
 */
enum class ChannelMap(val key: String) {
    UNKNOWN("unknown"),

    /** Channel A carries the far side. */
    A_IS_FAR("a_far"),

    /** Channel B carries the far side. */
    B_IS_FAR("b_far");

    /**
     * Whether [channelIndex] (0 = A, 1 = B) is the far side under this map. Both sides
     * are unknown under [UNKNOWN], so neither is the far side.
     */
    fun isFar(channelIndex: Int): Boolean = when (this) {
        // Indexes other than 0 and 1 are never the far side under any map.
        A_IS_FAR -> channelIndex == 0
        B_IS_FAR -> channelIndex == 1
        UNKNOWN -> false
    }

    /** "A" or "B" names the near channel, null when unknown. */
    fun nearChannelKey(): String? = when (this) {
        A_IS_FAR -> "B"
        B_IS_FAR -> "A"
        UNKNOWN -> null
    }

    companion object {
        /**
         * A null or unrecognised key falls back to UNKNOWN instead of throwing.
         */
        fun fromKey(key: String?): ChannelMap = entries.firstOrNull { it.key == key } ?: UNKNOWN
    }
}
