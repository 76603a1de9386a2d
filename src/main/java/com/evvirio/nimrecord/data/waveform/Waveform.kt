package com.evvirio.nimrecord.data.waveform

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Reduces audio samples to peaks in 0..1 and stores them as
 * comma-separated whole numbers from 0 to 99.
 */
object Waveform {
    /** Number of peaks a waveform is reduced to. */
    const val BUCKETS: Int = 240

    /**
     * Signed samples in, [buckets] absolute peaks out, each clamped
     * to 0..1.
     */
    fun reduce(
        samples: FloatArray,
        buckets: Int,
    ): FloatArray {
        if (buckets <= 0) return FloatArray(size = 0)

        val out = FloatArray(size = buckets)

        // No samples still give [buckets] zeros, not an empty array.
        if (samples.isEmpty()) return out

        val step = samples.size.toDouble() / buckets.toDouble()

        for (bucket in 0 until buckets) {
            // With fewer samples than buckets, `to` is forced one past `from`, so each bucket
            // reads at least one sample. For example, 100 samples in 240 buckets give a step of
            // about 0.42, and buckets 0 and 1 both read sample 0.
            val from = (bucket * step).toInt().coerceIn(0, samples.lastIndex)
            val to = ((bucket + 1) * step).toInt().coerceIn(from + 1, samples.size)

            var peak = 0f

            for (index in from until to) {
                val amplitude = abs(samples[index])

                if (amplitude > peak) peak = amplitude
            }

            out[bucket] = peak.coerceIn(0f, 1f)
        }

        return out
    }

    /** Each peak as a whole number from 0 to 99, comma-separated. */
    fun encode(peaks: FloatArray): String =
        peaks.joinToString(separator = ",") { peak ->
            (peak * 99f).roundToInt().coerceIn(0, 99).toString()
        }

    /**
     * Empty rather than throwing when the text is blank or any part of
     * it does not read as a whole number.
     */
    fun decode(encoded: String): FloatArray {
        if (encoded.isBlank()) return FloatArray(size = 0)

        // Empty parts are kept, so a trailing comma makes the whole text unreadable.
        val parts = encoded.split(',')
        val peaks = FloatArray(size = parts.size)

        for ((index, part) in parts.withIndex()) {
            val value = part.trim().toIntOrNull() ?: return FloatArray(size = 0)

            // Values above 99 or below 0 are clamped, not rejected.
            peaks[index] = (value / 99f).coerceIn(0f, 1f)
        }

        return peaks
    }

    /**
     * Collects peaks into [buckets] slots spread over a timeline of
     * [totalMs], placing each sample by its position from the start
     * time of the slice it came in.
     */
    class PeakAccumulator(
        private val buckets: Int,
        private val totalMs: Long,
    ) {
        private val out = FloatArray(size = buckets.coerceAtLeast(minimumValue = 0))

        /** A slice covers [startMs, startMs + duration]. */
        fun add(
            samples: FloatArray,
            length: Int,
            startMs: Long,
            sampleRateHz: Int,
        ) {
            if (buckets <= 0 || totalMs <= 0L || sampleRateHz <= 0) return

            val msPerSample = 1000.0 / sampleRateHz.toDouble()
            val scale = buckets.toDouble() / totalMs.toDouble()

            for (index in 0 until length) {
                val atMs = startMs + index * msPerSample

                // With 240 buckets over 60,000 ms each spans 250 ms; a sample past the end or
                // before zero lands in the last or first bucket.
                val bucket = (atMs * scale).toInt().coerceIn(0, buckets - 1)

                val amplitude = abs(samples[index])

                if (amplitude > out[bucket]) out[bucket] = amplitude
            }
        }

        /** A range no slice ever reached stays at zero. */
        fun peaks(): FloatArray =
            FloatArray(size = out.size) { index ->
                out[index].coerceIn(0f, 1f)
            }
    }
}
