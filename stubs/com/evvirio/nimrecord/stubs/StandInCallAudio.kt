/*
 * STAND-IN for the phone's call audio: what the recorder's AudioRecord hears during a carrier call.
 * This machine has no audio hardware: every stream hears the call as a steady tone of [frequencyHz]
 * at [amplitude] (a fraction of full scale) on every channel, delivered at the pace of the sample
 * clock, as a read from the phone's audio input blocks until its samples are there.
 */
package com.evvirio.nimrecord.stubs

import java.util.WeakHashMap
import kotlin.math.PI
import kotlin.math.sin

class StandInCallAudio(val frequencyHz: Double, val amplitude: Double, private val sampleRate: Int = 48_000) {

    private class Stream(val startNanos: Long) {
        var frames = 0L
    }

    private val streams = WeakHashMap<Any, Stream>()

    /** Reads [size] samples of [channels]-channel PCM of the stream [listener] into [buffer] at [offset]. */
    fun read(listener: Any, channels: Int, buffer: ShortArray, offset: Int, size: Int): Int {
        val stream = synchronized(streams) { streams.getOrPut(listener) { Stream(System.nanoTime()) } }
        val frames = size / channels
        val step = 2 * PI * frequencyHz / sampleRate
        for (f in 0 until frames) {
            val v = (sin((stream.frames + f) * step) * amplitude * Short.MAX_VALUE).toInt().toShort()
            for (c in 0 until channels) buffer[offset + f * channels + c] = v
        }
        stream.frames += frames
        val waitNanos = stream.startNanos + stream.frames * 1_000_000_000L / sampleRate - System.nanoTime()
        if (waitNanos > 0) Thread.sleep(waitNanos / 1_000_000, (waitNanos % 1_000_000).toInt())
        return frames * channels
    }
}
