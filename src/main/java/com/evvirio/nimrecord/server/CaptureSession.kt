package com.evvirio.nimrecord.server

import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.ParcelFileDescriptor
import com.evvirio.nimrecord.server.speakers.SpeakerTurnDetector
import com.evvirio.nimrecord.utils.AppLogger
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.concurrent.thread
import kotlin.math.abs

/**
 * One recording in the recorder process: reads its AudioRecord on a thread of its own and hands
 * what it hears to [sink]. A handoff records from another AudioRecord into the same file.
 */
internal class CaptureSession(
    private val primary: AudioRecord,
    private val sink: PcmSink,
    val sampleRate: Int,
    val channels: Int,
) {
    private val lock = Any()
    private var input = primary

    /** While paused (held), what the input hears is read and dropped. */
    @Volatile
    var paused = false

    @Volatile
    private var running = true

    /** Frames written to the file so far. */
    @Volatile
    var frames = 0L
        private set

    /** Frames in a row, up to the last read, in which the input heard next to nothing. */
    @Volatile
    var silentFrames = 0L
        private set

    val isRunning: Boolean get() = running && worker.isAlive

    /** Who spoke when, tracked live from the two sides of a stereo call. */
    val turns = SpeakerTurnDetector(sampleRate)

    private val worker = thread(name = "recorder-capture", isDaemon = true) { loop() }

    private fun loop() {
        val buffer = ShortArray(sampleRate / 50 * channels)
        try {
            while (running) {
                synchronized(lock) {
                    val read = input.read(buffer, 0, buffer.size)
                    if (read < 0) error("AudioRecord.read returned $read")
                    silentFrames = if (isSilent(buffer, read)) silentFrames + read / channels else 0
                    if (read > 0 && !paused) {
                        sink.write(buffer, read)
                        frames += read / channels
                        if (channels == 2) turns.accept(buffer, read / 2)
                    }
                }
            }
        } catch (t: Throwable) {
            AppLogger.e(TAG, "Capture stopped: ${t.message}", t)
            running = false
        }
    }

    /** Whether the first [length] samples of [pcm] are all silence; a plain loop, as it runs on every read. */
    private fun isSilent(pcm: ShortArray, length: Int): Boolean {
        for (i in 0 until length) if (abs(pcm[i].toInt()) > SILENT_LEVEL) return false
        return true
    }

    /** Records from [record] from now on, or again from the session's own input for null. */
    fun switchInput(record: AudioRecord?) {
        val old = synchronized(lock) { input.also { input = record ?: primary; silentFrames = 0 } }
        if (old !== primary && old !== input) release(old)
    }

    /** Ends the recording: the capture stops, the file is finished and closed. */
    fun stop() {
        running = false
        worker.join(JOIN_MS)
        try {
            sink.finish()
        } finally {
            if (input !== primary) release(input)
            release(primary)
        }
    }

    private fun release(record: AudioRecord) {
        runCatching { record.stop() }
        runCatching { record.release() }
    }

    private companion object {
        const val TAG = "CV:Recorder"
        const val JOIN_MS = 3_000L
        /** Samples no louder than this (about -66 dBFS) count as silence. */
        const val SILENT_LEVEL = 16
    }
}

/** Where a session's PCM (16-bit, interleaved) goes. */
internal interface PcmSink {
    fun write(pcm: ShortArray, length: Int)

    /** Completes and closes the file. */
    fun finish()
}

/** PCM in a WAV file; the sizes in its header are filled in once the recording is finished. */
internal class WavSink(fd: ParcelFileDescriptor, private val sampleRate: Int, private val channels: Int) : PcmSink {
    private val out = ParcelFileDescriptor.AutoCloseOutputStream(fd)
    private var dataBytes = 0L

    init {
        out.write(header())
    }

    override fun write(pcm: ShortArray, length: Int) {
        val bytes = ByteBuffer.allocate(length * 2).order(ByteOrder.LITTLE_ENDIAN)
        bytes.asShortBuffer().put(pcm, 0, length)
        out.write(bytes.array())
        dataBytes += length * 2
    }

    override fun finish() {
        out.use {
            it.flush()
            it.channel.write(ByteBuffer.wrap(header()), 0)
        }
    }

    private fun header(): ByteArray = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
        put("RIFF".toByteArray()).putInt((36 + dataBytes).toInt()).put("WAVE".toByteArray())
        put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(channels.toShort()).putInt(sampleRate)
        putInt(sampleRate * channels * 2).putShort((channels * 2).toShort()).putShort(16)
        put("data".toByteArray()).putInt(dataBytes.toInt())
    }.array()
}

/** PCM through the platform encoder of [format], muxed into its container or, without one, written as it comes. */
internal class CodecSink(
    private val fd: ParcelFileDescriptor,
    format: RecordingFormat,
    private val sampleRate: Int,
    private val channels: Int,
    bitRate: Int,
) : PcmSink {
    private val mime = format.encoderMime!!
    private val codec = MediaCodec.createEncoderByType(mime)
    private val muxer = format.muxerFormat?.let { MediaMuxer(fd.fileDescriptor, it) }
    private val stream = if (muxer == null) ParcelFileDescriptor.AutoCloseOutputStream(fd) else null
    private val info = MediaCodec.BufferInfo()
    private var track = -1
    private var queuedFrames = 0L

    init {
        val mediaFormat = MediaFormat.createAudioFormat(mime, sampleRate, channels).apply {
            setInteger(MediaFormat.KEY_BIT_RATE, bitRate)
            setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, sampleRate / 50 * channels * 2)
        }
        codec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        codec.start()
    }

    override fun write(pcm: ShortArray, length: Int) {
        var at = 0
        while (at < length) {
            val index = codec.dequeueInputBuffer(TIMEOUT_US)
            if (index >= 0) {
                val buffer = codec.getInputBuffer(index)!!.apply { clear() }.order(ByteOrder.LITTLE_ENDIAN)
                val count = minOf(length - at, buffer.remaining() / 2 / channels * channels)
                buffer.asShortBuffer().put(pcm, at, count)
                codec.queueInputBuffer(index, 0, count * 2, presentationUs(), 0)
                queuedFrames += count / channels
                at += count
            }
            drain(untilEnd = false)
        }
    }

    override fun finish() {
        try {
            val index = codec.dequeueInputBuffer(TIMEOUT_US)
            if (index >= 0) codec.queueInputBuffer(index, 0, 0, presentationUs(), MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            drain(untilEnd = index >= 0)
        } finally {
            runCatching { codec.stop() }
            codec.release()
            muxer?.run {
                if (track >= 0) runCatching { stop() }
                release()
                fd.close()
            }
            stream?.close()
        }
    }

    private fun presentationUs(): Long = queuedFrames * 1_000_000L / sampleRate

    private fun drain(untilEnd: Boolean) {
        var idle = 0
        while (true) {
            val index = codec.dequeueOutputBuffer(info, if (untilEnd) TIMEOUT_US else 0)
            when {
                index == MediaCodec.INFO_TRY_AGAIN_LATER -> if (!untilEnd || ++idle > MAX_IDLE_DRAINS) return
                index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> if (muxer != null && track < 0) {
                    track = muxer.addTrack(codec.outputFormat)
                    muxer.start()
                }
                index >= 0 -> {
                    val buffer = codec.getOutputBuffer(index)!!
                    val config = info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0
                    if (info.size > 0) {
                        buffer.position(info.offset).limit(info.offset + info.size)
                        when {
                            stream != null -> stream.write(ByteArray(info.size).also { buffer.get(it) })
                            !config && track >= 0 -> muxer?.writeSampleData(track, buffer, info)
                        }
                    }
                    codec.releaseOutputBuffer(index, false)
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
                }
            }
        }
    }

    private companion object {
        const val TIMEOUT_US = 10_000L
        const val MAX_IDLE_DRAINS = 100
    }
}
