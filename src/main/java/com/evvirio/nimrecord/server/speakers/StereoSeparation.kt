package com.evvirio.nimrecord.server.speakers

import kotlin.math.log10

/**
 * Whether a recording's two mic channels actually behaved as separate voices — i.e. the side
 * signal had a real relationship to the mid signal — so per-channel speaker labels are worth
 * showing.
 *
 * The inputs are the levels in dB of the clip's `(L+R)/2` (mid) and `(L-R)/2` (side). A clip where
 * the two mics carried the *same* content puts almost all of its energy in the mid and almost none in
 * the side; one where the two mics carried *different* speech keeps real energy in the side.
 */
enum class StereoSeparation {
    /** Real L/R content: the side signal is comparable to mid. Labels are worth showing. */
    SEPARATED,
    /** Side is essentially empty relative to mid. Labels would be guesses, so they are not emitted. */
    MIXED,
    /** Both channels are effectively silent, so there is nothing to decide; labels are not emitted. */
    UNKNOWN;

    /** Only a genuinely separated clip can supply labels; [MIXED] and [UNKNOWN] must not ride along. */
    val mayLabelSpeakers: Boolean
        get() = this == SEPARATED

    companion object {
        /**
         * Side must be within this many dB of mid to count as a second signal. 6 dB is a quarter in
         * power.
         */
        private const val SEPARATION_WINDOW_DB: Double = 6.0

        /** Both channels below this reference (full scale = 0 dB) read as silence: nothing to classify. */
        private const val SILENCE_FLOOR_DB: Double = -90.0

        /** Classify from the levels in dB of `(L+R)/2` ([sumDb]) and `(L-R)/2` ([diffDb]) over the same audio. */
        fun of(
            sumDb: Double,
            diffDb: Double,
        ): StereoSeparation {
            // Classification proceeds if either level reaches the floor; a zero RMS from dbOf
            // gives negative infinity and counts as silent.
            if (maxOf(sumDb, diffDb) < SILENCE_FLOOR_DB) return UNKNOWN
            // The boundary is inclusive. With mid at -20 dB, side at -26 dB is SEPARATED and side
            // at -27 dB is MIXED. A silent mid with any side above the floor is SEPARATED.
            return if (diffDb >= sumDb - SEPARATION_WINDOW_DB) SEPARATED else MIXED
        }

        /** RMS → dB relative to full scale, flooring zero/negative to [Double.NEGATIVE_INFINITY]. */
        fun dbOf(rms: Double): Double = if (rms <= 0.0) Double.NEGATIVE_INFINITY else 20.0 * log10(rms)
    }
}
