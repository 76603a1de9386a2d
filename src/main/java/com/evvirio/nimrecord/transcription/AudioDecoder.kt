package com.evvirio.nimrecord.transcription

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import com.evvirio.nimrecord.stubs.StandInMediaExtractor
import java.io.FileInputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Reads recordings' audio. */
object AudioDecoder {

    /**
     * The length of the audio at [uri] in ms; 0 when it can't be read. The platform's retriever answers
     * first; when it has no parser for the file (Robolectric has none), the stand-in extractor reads it.
     */
    fun durationMs(context: Context, uri: Uri): Long {
        val platform = runCatching {
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(context, uri)
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
            } finally {
                retriever.release()
            }
        }.getOrNull()
        if (platform != null && platform > 0) return platform
        return runCatching {
            context.contentResolver.openFileDescriptor(uri, "r")?.use { pfd ->
                FileInputStream(pfd.fileDescriptor).channel.let { StandInMediaExtractor.read(it)?.durationUs?.div(1000) }
            }
        }.getOrNull() ?: 0L
    }

    /** What [decodeRange] decoded: where it really started, and 16 kHz mono float audio. */
    class DecodedRange(val startMs: Long, val audio: FloatArray)

    private const val WHISPER_RATE = 16_000
    private const val TIMEOUT_US = 10_000L

    /**
     * Decodes [fromMs] to [toMs] ([Long.MAX_VALUE]: to the end) of [uri] to 16 kHz mono float for whisper,
     * handing the interleaved 16-bit audio to [sink] as (pcm, frames, channels, rate, startMs) first.
     * Stops early when [isAborted] turns true. The platform's extractor and codec decode it; when the
     * platform has no parser for the file (Robolectric has none), the stand-in extractor reads its PCM.
     */
    fun decodeRange(
        context: Context,
        uri: Uri,
        fromMs: Long,
        toMs: Long,
        sink: ((ShortArray, Int, Int, Int, Long) -> Unit)?,
        isAborted: () -> Boolean,
    ): DecodedRange {
        val decoded = decodePlatform(context, uri, fromMs, toMs, isAborted)
            ?: decodeStandIn(context, uri, fromMs, toMs, isAborted)
        val frames = decoded.pcm.size / decoded.channels
        if (frames > 0) sink?.invoke(decoded.pcm.array, frames, decoded.channels, decoded.rate, decoded.startMs)
        return DecodedRange(decoded.startMs, toWhisperAudio(decoded.pcm.array, frames, decoded.channels, decoded.rate))
    }

    private class Pcm(val pcm: PcmShortSink, val channels: Int, val rate: Int, val startMs: Long)

    private fun decodePlatform(context: Context, uri: Uri, fromMs: Long, toMs: Long, isAborted: () -> Boolean): Pcm? {
        val extractor = MediaExtractor()
        try {
            runCatching { extractor.setDataSource(context, uri, null) }
            val track = (0 until extractor.trackCount)
                .firstOrNull { extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true }
                ?: return null
            extractor.selectTrack(track)
            val format = extractor.getTrackFormat(track)
            var rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            var channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            val durationUs = if (format.containsKey(MediaFormat.KEY_DURATION)) format.getLong(MediaFormat.KEY_DURATION) else 0L
            val spanUs = if (toMs == Long.MAX_VALUE) durationUs - fromMs * 1000 else (toMs - fromMs) * 1000
            val out = PcmShortSink(PcmShortSink.capacityFor(spanUs, rate, channels))
            extractor.seekTo(fromMs * 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
            var startMs = -1L
            val codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
            try {
                codec.configure(format, null, null, 0)
                codec.start()
                val info = MediaCodec.BufferInfo()
                var inputDone = false
                while (!isAborted()) {
                    if (!inputDone) {
                        val i = codec.dequeueInputBuffer(TIMEOUT_US)
                        if (i >= 0) {
                            val n = extractor.readSampleData(codec.getInputBuffer(i)!!, 0)
                            inputDone = n < 0 || (toMs != Long.MAX_VALUE && extractor.sampleTime > toMs * 1000)
                            if (inputDone) codec.queueInputBuffer(i, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            else codec.queueInputBuffer(i, 0, n, extractor.sampleTime, 0).also { extractor.advance() }
                        }
                    }
                    val o = codec.dequeueOutputBuffer(info, TIMEOUT_US)
                    if (o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        rate = codec.outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                        channels = codec.outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                    } else if (o >= 0) {
                        if (info.size > 0) {
                            if (startMs < 0) startMs = info.presentationTimeUs / 1000
                            val buffer = codec.getOutputBuffer(o)!!.order(ByteOrder.nativeOrder())
                            buffer.position(info.offset)
                            out.append(buffer.slice().order(ByteOrder.nativeOrder()), info.size)
                        }
                        codec.releaseOutputBuffer(o, false)
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                    }
                }
            } finally {
                codec.release()
            }
            return Pcm(out, channels, rate, startMs.coerceAtLeast(0L))
        } finally {
            extractor.release()
        }
    }

    private fun decodeStandIn(context: Context, uri: Uri, fromMs: Long, toMs: Long, isAborted: () -> Boolean): Pcm {
        val pfd = context.contentResolver.openFileDescriptor(uri, "r") ?: throw IOException("cannot open $uri")
        pfd.use {
            val channel = FileInputStream(it.fileDescriptor).channel
            val track = StandInMediaExtractor.read(channel)?.takeIf { t -> t.mime == "audio/raw" }
                ?: throw IOException("no decoder for $uri")
            val samples = track.samples.filter { s -> s.timeUs / 1000 < toMs && s.timeUs + 20_000 > fromMs * 1000 }
            val spanUs = samples.size * 20_000L
            val out = PcmShortSink(PcmShortSink.capacityFor(spanUs, track.sampleRate, track.channels))
            for (sample in samples) {
                if (isAborted()) break
                val bytes = ByteBuffer.allocate(sample.size).order(ByteOrder.LITTLE_ENDIAN)
                channel.read(bytes, sample.offset)
                bytes.flip()
                out.append(bytes, bytes.remaining())
            }
            return Pcm(out, track.channels, track.sampleRate, samples.firstOrNull()?.timeUs?.div(1000) ?: fromMs)
        }
    }

    /** Downmixes interleaved [pcm] to mono and resamples it linearly to 16 kHz, as whisper takes it. */
    private fun toWhisperAudio(pcm: ShortArray, frames: Int, channels: Int, rate: Int): FloatArray {
        if (frames <= 0 || rate <= 0) return FloatArray(0)
        val mono = FloatArray(frames) { f ->
            var sum = 0f
            for (c in 0 until channels) sum += pcm[f * channels + c]
            sum / channels / 32768f
        }
        if (rate == WHISPER_RATE) return mono
        val outFrames = (frames.toLong() * WHISPER_RATE / rate).toInt()
        val step = rate.toDouble() / WHISPER_RATE
        return FloatArray(outFrames) { i ->
            val pos = i * step
            val j = pos.toInt().coerceAtMost(frames - 1)
            val next = (j + 1).coerceAtMost(frames - 1)
            val t = (pos - j).toFloat()
            mono[j] * (1 - t) + mono[next] * t
        }
    }
}
