package com.evvirio.nimrecord.server

import android.media.AudioRecord
import com.evvirio.nimrecord.server.speakers.SpeakerTurnDetector
import com.evvirio.nimrecord.utils.AppLogger
import java.util.concurrent.ConcurrentLinkedDeque
import kotlin.concurrent.thread
import kotlin.math.abs

/**
 * One app-call recording in the recorder process: the near side (the microphone) on the left, the
 * far side (the VoIP policy's sink) on the right. Each input is read on its own thread in 20 ms
 * chunks stamped with when they were heard; [SlotPairer] pairs them slot by slot for [sink].
 */
internal class VoipCaptureSession(
    private val near: AudioRecord,
    private val far: AudioRecord,
    private val sink: PcmSink,
    private val sampleRate: Int,
) {
    private class Chunk(val atNanos: Long, val pcm: ShortArray)

    private val chunkFrames = sampleRate / 50
    private val chunkNanos = chunkFrames * 1_000_000_000L / sampleRate
    private val pairer = SlotPairer(chunkNanos)
    private val nearChunks = ConcurrentLinkedDeque<Chunk>()
    private val farChunks = ConcurrentLinkedDeque<Chunk>()

    /** While paused (held until answered), both sides are read and dropped. */
    @Volatile
    var paused = false

    /** Whether the far side was heard (above silence) in what was recorded. */
    @Volatile
    var farHeard = false
        private set

    @Volatile
    var frames = 0L
        private set

    @Volatile
    private var running = true

    /** Who spoke when, tracked live from the near (left) and far (right) sides. */
    val turns = SpeakerTurnDetector(sampleRate)

    private val readers = listOf(reader(near, nearChunks), reader(far, farChunks))
    private val mixer = thread(name = "recorder-voip-pair", isDaemon = true) { pair() }

    val isRunning: Boolean get() = running && mixer.isAlive

    /** Reads [record] into mono chunks, stamped by its sample clock from when its first chunk was heard. */
    private fun reader(record: AudioRecord, into: ConcurrentLinkedDeque<Chunk>) = thread(name = "recorder-voip-read", isDaemon = true) {
        val channels = record.channelCount
        val buffer = ShortArray(chunkFrames * channels)
        var firstAt = 0L
        var chunks = 0L
        try {
            while (running) {
                var got = 0
                while (got < buffer.size && running) {
                    val read = record.read(buffer, got, buffer.size - got)
                    if (read < 0) error("AudioRecord.read returned $read")
                    got += read
                }
                if (chunks == 0L) firstAt = System.nanoTime() - chunkNanos
                val heardAt = firstAt + chunks++ * chunkNanos
                into.addLast(Chunk(heardAt, ShortArray(chunkFrames) { f -> (0 until channels).sumOf { buffer[f * channels + it].toInt() }.div(channels).toShort() }))
            }
        } catch (t: Throwable) {
            AppLogger.e(TAG, "App-call capture stopped: ${t.message}", t)
            running = false
        }
    }

    private fun pair() {
        val stereo = ShortArray(chunkFrames * 2)
        var slot: Long? = null
        try {
            while (running) {
                val at = slot ?: if (nearChunks.isEmpty() && farChunks.isEmpty()) null
                else pairer.anchor(nearChunks.peekFirst()?.atNanos, farChunks.peekFirst()?.atNanos)
                if (at == null || !pairer.due(at, System.nanoTime())) {
                    Thread.sleep(5)
                    continue
                }
                val nearPcm = take(nearChunks, at)
                val farPcm = take(farChunks, at)
                if (!paused) {
                    for (f in 0 until chunkFrames) {
                        stereo[2 * f] = nearPcm?.get(f) ?: 0
                        stereo[2 * f + 1] = farPcm?.get(f) ?: 0
                    }
                    sink.write(stereo, stereo.size)
                    frames += chunkFrames
                    turns.accept(stereo, chunkFrames)
                    if (farPcm != null && farPcm.any { abs(it.toInt()) > HEARD_LEVEL }) farHeard = true
                }
                slot = at + chunkNanos
            }
        } catch (_: InterruptedException) {
        } catch (t: Throwable) {
            AppLogger.e(TAG, "App-call recording stopped: ${t.message}", t)
            running = false
        }
    }

    /** The chunk of [queue] for [slot], dropping chunks too old for it; null means silence. */
    private fun take(queue: ConcurrentLinkedDeque<Chunk>, slot: Long): ShortArray? {
        while (true) {
            when (pairer.classify(slot, queue.peekFirst()?.atNanos)) {
                SlotPairer.Take.TAKE -> return queue.pollFirst()!!.pcm
                SlotPairer.Take.SILENCE -> return null
                SlotPairer.Take.DISCARD -> queue.pollFirst()
            }
        }
    }

    /** Ends the recording: capture stops, the file is finished and closed. */
    fun stop() {
        running = false
        (readers + mixer).forEach { it.join(JOIN_MS) }
        try {
            sink.finish()
        } finally {
            for (record in listOf(near, far)) {
                runCatching { record.stop() }
                runCatching { record.release() }
            }
        }
    }

    private companion object {
        const val TAG = "CV:Recorder"
        const val JOIN_MS = 3_000L

        /** About -40 dBFS: above it the far side counts as heard. */
        const val HEARD_LEVEL = 328
    }
}
