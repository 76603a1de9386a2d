package com.evvirio.nimrecord.data.merge

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import com.evvirio.nimrecord.stubs.StandInMediaExtractor
import com.evvirio.nimrecord.stubs.StandInMediaMuxer
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.nio.ByteBuffer

/**
 * Joins AAC recordings into one M4A without re-encoding, and cuts a part back out, counting in AAC
 * access units ("frames" of [FRAME] samples). The phone's MediaExtractor and MediaMuxer do the container
 * work; when the platform has no parser for the file (Robolectric has none), the stand-in extractor and
 * muxer do.
 */
object AudioConcat {
    private const val AAC = "audio/mp4a-latm"
    private const val FRAME = 1024
    private const val MAX_SAMPLE = 64 * 1024

    /** Where one input sits in the joined file, and the encoder delay and padding it brought along. */
    data class PartBoundary(
        val frameStart: Long,
        val frameCount: Long,
        val startTimeUs: Long,
        val durationUs: Long,
        val encoderDelayUs: Long,
        val encoderPaddingUs: Long,
    )

    /** The AAC track of a file; [format] is the platform's, null when the stand-in read it. */
    private class Track(
        val sampleRate: Int,
        val channels: Int,
        val csd: ByteArray,
        val delayFrames: Int,
        val paddingFrames: Int,
        val format: MediaFormat?,
        val forEachSample: ((ByteArray, Int) -> Unit) -> Unit,
    )

    private class Sink(val write: (ByteArray, Int, Long) -> Unit, val stop: () -> Unit)

    /** Writes [inputs] one after the other into [output]; [onPart] gets each input's 1-based number. */
    fun concat(inputs: List<File>, output: File, onPart: (Int) -> Unit = {}): List<PartBoundary> {
        val tracks = inputs.map(::open)
        val first = tracks.first()
        if (tracks.any { it.sampleRate != first.sampleRate || it.channels != first.channels || (it.format == null) != (first.format == null) }) {
            throw IOException("the recordings differ in sample rate or channels")
        }
        val sink = sink(output, first)
        var frame = 0L
        val bounds = tracks.mapIndexed { index, track ->
            onPart(index + 1)
            val start = frame
            track.forEachSample { bytes, size -> sink.write(bytes, size, usOf(frame++, track.sampleRate)) }
            PartBoundary(
                start, frame - start, usOf(start, track.sampleRate), usOf(frame - start, track.sampleRate),
                track.delayFrames * 1_000_000L / track.sampleRate, track.paddingFrames * 1_000_000L / track.sampleRate,
            )
        }
        sink.stop()
        return bounds
    }

    /** Writes the [frameCount] frames from [frameStart] of [input] into [output], from time 0. */
    fun extract(input: File, frameStart: Long, frameCount: Long, output: File) {
        val track = open(input)
        val sink = sink(output, track)
        var frame = 0L
        track.forEachSample { bytes, size ->
            if (frame in frameStart until frameStart + frameCount) sink.write(bytes, size, usOf(frame - frameStart, track.sampleRate))
            frame++
        }
        sink.stop()
    }

    private fun usOf(frames: Long, sampleRate: Int) = frames * FRAME * 1_000_000L / sampleRate

    private fun open(file: File): Track {
        val extractor = MediaExtractor()
        runCatching { extractor.setDataSource(file.path) }
        val index = (0 until extractor.trackCount)
            .firstOrNull { extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true }
        if (index == null) {
            extractor.release()
            return openStandIn(file)
        }
        val format = extractor.getTrackFormat(index)
        if (format.getString(MediaFormat.KEY_MIME) != AAC) throw IOException("${file.name} is not AAC audio").also { extractor.release() }
        extractor.selectTrack(index)
        val csd = format.getByteBuffer("csd-0")!!.duplicate().let { ByteArray(it.remaining()).also { b -> it.get(b) } }
        fun int(key: String) = if (format.containsKey(key)) format.getInteger(key) else 0
        return Track(
            format.getInteger(MediaFormat.KEY_SAMPLE_RATE), format.getInteger(MediaFormat.KEY_CHANNEL_COUNT), csd,
            int("encoder-delay"), int("encoder-padding"), format,
        ) { block ->
            val buffer = ByteBuffer.allocate(MAX_SAMPLE)
            try {
                while (true) {
                    val size = extractor.readSampleData(buffer, 0)
                    if (size < 0) break
                    block(buffer.array(), size)
                    extractor.advance()
                }
            } finally {
                extractor.release()
            }
        }
    }

    private fun openStandIn(file: File): Track {
        val channel = FileInputStream(file).channel
        val track = StandInMediaExtractor.read(channel)?.takeIf { it.mime == AAC && it.csd != null }
            ?: throw IOException("${file.name} is not AAC audio").also { channel.close() }
        return Track(track.sampleRate, track.channels, track.csd!!, track.encoderDelayFrames, 0, null) { block ->
            channel.use {
                for (sample in track.samples) {
                    val buffer = ByteBuffer.allocate(sample.size)
                    channel.read(buffer, sample.offset)
                    block(buffer.array(), sample.size)
                }
            }
        }
    }

    private fun sink(output: File, like: Track): Sink {
        val format = like.format
        if (format == null) {
            val muxer = StandInMediaMuxer(output, like.sampleRate, like.channels, like.csd)
            return Sink({ bytes, size, timeUs -> muxer.writeSample(bytes, 0, size, timeUs) }, muxer::stop)
        }
        val muxer = MediaMuxer(output.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        val track = muxer.addTrack(format)
        muxer.start()
        val info = MediaCodec.BufferInfo()
        return Sink(
            { bytes, size, timeUs ->
                info.set(0, size, timeUs, MediaCodec.BUFFER_FLAG_KEY_FRAME)
                muxer.writeSampleData(track, ByteBuffer.wrap(bytes, 0, size), info)
            },
            { muxer.stop(); muxer.release() },
        )
    }
}
