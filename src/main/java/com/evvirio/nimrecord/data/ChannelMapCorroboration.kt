package com.evvirio.nimrecord.data

/**
 * Combines per-recording [ChannelMap] observations into one trusted map.
 *
 * [trusted] only returns a map when at least [AGREEMENT_NEEDED] observations name it
 * and no other map has as many.
 */
object ChannelMapCorroboration {

    /** How many agreeing observations are required before a map is trusted. */
    private const val AGREEMENT_NEEDED = 2

    /**
     * The trusted [ChannelMap] for [observations], or [ChannelMap.UNKNOWN] when the most
     * observed map has fewer than [AGREEMENT_NEEDED] observations or ties with another.
     * Ignores [ChannelMap.UNKNOWN] entries.
     */
    fun trusted(observations: List<ChannelMap>): ChannelMap {
        val counts = observations.filter { it != ChannelMap.UNKNOWN }.groupingBy { it }.eachCount()
        if (counts.isEmpty()) return ChannelMap.UNKNOWN
        val sorted = counts.entries.sortedByDescending { it.value }
        val (top, topCount) = sorted.first().toPair()
        // A single observation is never trusted. [A_IS_FAR, UNKNOWN, UNKNOWN] gives UNKNOWN.
        if (topCount < AGREEMENT_NEEDED) return ChannelMap.UNKNOWN
        // A tie for first place means the observations genuinely disagree.
        val secondCount = sorted.getOrNull(1)?.value ?: 0
        // [A_IS_FAR, A_IS_FAR, B_IS_FAR] gives A_IS_FAR (2 > 1), but two of each is a tie and
        // gives UNKNOWN.
        return if (topCount > secondCount) top else ChannelMap.UNKNOWN
    }
}
