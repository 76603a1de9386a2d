package com.evvirio.nimrecord.server.speakers

import kotlin.math.sqrt

/** Measures the mid `(L+R)/2` and side `(L-R)/2` levels of stereo audio, for [StereoSeparation.of]. */
class StereoSeparationMeter {
    private var midSquares = 0.0
    private var sideSquares = 0.0
    private var frames = 0L

    /** Adds [length] interleaved frames of [pcm]; only stereo counts. */
    fun accept(pcm: ShortArray, length: Int, channels: Int) {
        if (channels != 2) return
        for (f in 0 until length) {
            val l = pcm[2 * f] / 32768.0
            val r = pcm[2 * f + 1] / 32768.0
            midSquares += (l + r) * (l + r) / 4
            sideSquares += (l - r) * (l - r) / 4
        }
        frames += length
    }

    fun separation(): StereoSeparation {
        if (frames == 0L) return StereoSeparation.UNKNOWN
        return StereoSeparation.of(
            StereoSeparation.dbOf(sqrt(midSquares / frames)),
            StereoSeparation.dbOf(sqrt(sideSquares / frames)),
        )
    }
}
