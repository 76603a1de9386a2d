package com.evvirio.nimrecord.transcription

import java.nio.ByteBuffer

/**
 * A PCM sink that starts at a given capacity and grows geometrically only when appended audio
 * does not fit.
 */
internal class PcmShortSink(initialCapacity: Int) {
    var array: ShortArray = ShortArray(maxOf(initialCapacity, 1))
        private set

    /**
     * Only the first size samples of array are valid; the rest is spare capacity.
     */
    var size: Int = 0
        private set

    fun append(buffer: ByteBuffer, byteCount: Int) {
        // Two bytes per 16-bit sample; an odd trailing byte is ignored.
        val samples = byteCount / 2
        if (samples <= 0) return
        ensureCapacity(size + samples)
        // Reads in the buffer's byte order from its current position via a view, leaving the
        // ByteBuffer's position unchanged.
        buffer.asShortBuffer().get(array, size, samples)
        size += samples
    }

    private fun ensureCapacity(needed: Int) {
        if (needed <= array.size) return
        // Grow by at least ~1.5× so amortized copying stays linear.
        val grown = maxOf(array.size + (array.size shr 1), needed)
        array = array.copyOf(grown)
    }

    companion object {
        private const val DEFAULT_CAPACITY = 64 * 1024
        private const val MAX_CAPACITY = 691_200_000
        private const val HEADROOM = 1.02

        /**
         * Capacity hint from asset metadata: `duration × rate × channels` with a [HEADROOM] margin,
         * clamped to `[DEFAULT_CAPACITY, MAX_CAPACITY]`. It is a hint, never a bound — [append]
         * grows past it when needed. Missing metadata yields [DEFAULT_CAPACITY].
         */
        fun capacityFor(durationUs: Long, sampleRate: Int, channels: Int): Int {
            if (durationUs <= 0 || sampleRate <= 0 || channels <= 0) return DEFAULT_CAPACITY
            // Example: 60 s of 16 kHz mono gives 60 × 16 000 × 1.02 = 979 200 samples.
            val samples = durationUs / 1_000_000.0 * sampleRate * channels * HEADROOM
            return samples.toLong().coerceIn(DEFAULT_CAPACITY.toLong(), MAX_CAPACITY.toLong()).toInt()
        }
    }
}
