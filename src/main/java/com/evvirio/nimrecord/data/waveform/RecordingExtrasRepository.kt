package com.evvirio.nimrecord.data.waveform

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import com.evvirio.nimrecord.data.transcripts.db.RecordingNoteDao
import com.evvirio.nimrecord.data.transcripts.db.RecordingNoteEntry
import com.evvirio.nimrecord.data.transcripts.db.TranscriptDatabase
import com.evvirio.nimrecord.stubs.StandInMediaExtractor
import com.evvirio.nimrecord.transcription.AudioDecoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.FileInputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** What the app adds to a recording besides its transcript: the note and the waveform. */
object RecordingExtrasRepository {
    private const val TIMEOUT_US = 10_000L

    fun dao(context: Context): RecordingNoteDao = TranscriptDatabase.get(context).noteDao()

    /** Saves the note of [displayName]; a blank note is removed. */
    suspend fun saveNote(context: Context, displayName: String, text: String) {
        if (text.isBlank()) dao(context).deleteNote(displayName)
        else dao(context).upsertNote(RecordingNoteEntry(displayName, text, System.currentTimeMillis()))
    }

    /** The waveform's peaks, from the cache or drawn and cached; empty when the audio can't be read. */
    suspend fun waveform(context: Context, displayName: String, uri: Uri): FloatArray =
        withContext(Dispatchers.IO, RecordingExtrasRepositoryWaveformClosure2(context, displayName, uri))

    /** Draws and caches the waveform of a new recording so the player shows it at once. */
    suspend fun precomputeWaveform(context: Context, displayName: String, uri: Uri) {
        waveform(context, displayName, uri)
    }

    /** [Waveform.BUCKETS] peaks over the whole recording, from its decoded audio. */
    fun drawShape(context: Context, uri: Uri): FloatArray {
        val totalMs = AudioDecoder.durationMs(context, uri).takeIf { it > 0 } ?: throw IOException("no audio length for $uri")
        val peaks = Waveform.PeakAccumulator(Waveform.BUCKETS, totalMs)
        var mono = FloatArray(0)
        decode(context, uri) { pcm, frames, channels, rate, startMs ->
            if (mono.size < frames) mono = FloatArray(frames)
            for (f in 0 until frames) {
                var sum = 0f
                for (c in 0 until channels) sum += pcm[f * channels + c]
                mono[f] = sum / channels / Short.MAX_VALUE
            }
            peaks.add(mono, frames, startMs, rate)
        }
        return peaks.peaks()
    }

    /**
     * Decodes the audio track of [uri] to 16-bit PCM, handing each buffer to [sink] as
     * (pcm, frames, channels, sample rate, start ms). The platform's extractor and codec decode it;
     * when the platform has no parser for it (Robolectric has none), PCM read by the stand-in extractor.
     */
    private fun decode(context: Context, uri: Uri, sink: (ShortArray, Int, Int, Int, Long) -> Unit) {
        val extractor = MediaExtractor()
        try {
            runCatching { extractor.setDataSource(context, uri, null) }
            val track = (0 until extractor.trackCount)
                .firstOrNull { extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true }
                ?: return decodeStandIn(context, uri, sink)
            extractor.selectTrack(track)
            val format = extractor.getTrackFormat(track)
            var rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            var channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            val codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
            try {
                codec.configure(format, null, null, 0)
                codec.start()
                val info = MediaCodec.BufferInfo()
                var inputDone = false
                while (true) {
                    if (!inputDone) {
                        val i = codec.dequeueInputBuffer(TIMEOUT_US)
                        if (i >= 0) {
                            val n = extractor.readSampleData(codec.getInputBuffer(i)!!, 0)
                            inputDone = n < 0
                            if (inputDone) codec.queueInputBuffer(i, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            else codec.queueInputBuffer(i, 0, n, extractor.sampleTime, 0).also { extractor.advance() }
                        }
                    }
                    val o = codec.dequeueOutputBuffer(info, TIMEOUT_US)
                    if (o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        rate = codec.outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                        channels = codec.outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                    } else if (o >= 0) {
                        val shorts = codec.getOutputBuffer(o)!!.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
                        val pcm = ShortArray(shorts.remaining()).also { shorts.get(it) }
                        if (pcm.isNotEmpty()) sink(pcm, pcm.size / channels, channels, rate, info.presentationTimeUs / 1000)
                        codec.releaseOutputBuffer(o, false)
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                    }
                }
            } finally {
                codec.release()
            }
        } finally {
            extractor.release()
        }
    }

    private fun decodeStandIn(context: Context, uri: Uri, sink: (ShortArray, Int, Int, Int, Long) -> Unit) {
        val pfd = context.contentResolver.openFileDescriptor(uri, "r") ?: throw IOException("cannot open $uri")
        pfd.use {
            val channel = FileInputStream(it.fileDescriptor).channel
            val track = StandInMediaExtractor.read(channel)?.takeIf { t -> t.mime == "audio/raw" }
                ?: throw IOException("no decoder for $uri")
            for (sample in track.samples) {
                val bytes = ByteBuffer.allocate(sample.size).order(ByteOrder.LITTLE_ENDIAN)
                channel.read(bytes, sample.offset)
                bytes.flip()
                val pcm = ShortArray(bytes.remaining() / 2).also { s -> bytes.asShortBuffer().get(s) }
                sink(pcm, pcm.size / track.channels, track.channels, track.sampleRate, sample.timeUs / 1000)
            }
        }
    }
}
