package com.evvirio.nimrecord.server

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.os.Process
import com.evvirio.nimrecord.stubs.AudioAttribution
import com.evvirio.nimrecord.stubs.VoipAudioPolicy
import kotlin.math.log10
import kotlin.math.sin
import kotlin.math.sqrt

object CaptureSelfTest {
    private const val SAMPLE_RATE = 48_000
    private const val TONE_MS = 1200
    private const val TONE_HZ = 440.0
    private const val TONE_AMPLITUDE = 0.25
    private const val READ_MS = 1000L

    fun run(): String {
        val out = StringBuilder()
        out.append("pid=${Process.myPid()} uid=${Process.myUid()} ")
        out.append("attr=${AudioAttribution.describe()} ")
        // Only disarm afterwards if the policy was not already armed before this test.
        val armedHere = !VoipAudioPolicy.isArmed()
        val armed = VoipAudioPolicy.arm()
        out.append("arm=$armed ")
        if (!armed) return out.toString()

        var sink: AudioRecord? = null
        var mic: AudioRecord? = null
        var track: AudioTrack? = null
        try {
            sink = VoipAudioPolicy.createSink()
            out.append("sink=${stateOf(sink)} ")

            val minBuf = AudioRecord.getMinBufferSize(
                SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
            )
            mic = HostAudioRecord.open(
                "self-test mic",
                MediaRecorder.AudioSource.MIC,
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                minBuf * 4,
            )
            out.append("mic=${stateOf(mic)} ")

            val sinkStart: Throwable? = sink?.let {
                try { it.startRecording(); null } catch (t: Throwable) { t }
            }
            if (sinkStart != null) out.append("sinkStartErr=${sinkStart.message} ")
            val micStart: Throwable? = mic?.let {
                try { it.startRecording(); null } catch (t: Throwable) { t }
            }
            if (micStart != null) out.append("micStartErr=${micStart.message} ")
            out.append("sinkRec=${recState(sink)} micRec=${recState(mic)} ")

            track = toneTrack().also { it.play() }

            val sinkDb = sink?.let { levelDb(it, stereo = true) }
            val micDb = mic?.let { levelDb(it, stereo = false) }
            out.append("sinkDb=${fmt(sinkDb)} micDb=${fmt(micDb)}")
        } catch (t: Throwable) {
            out.append("error=${t.javaClass.simpleName}: ${t.message}")
        } finally {
            track?.let { runCatching { it.stop() }; runCatching { it.release() } }
            sink?.let { runCatching { it.stop() }; runCatching { it.release() } }
            mic?.let { runCatching { it.stop() }; runCatching { it.release() } }
            if (armedHere) runCatching { VoipAudioPolicy.disarm() }
        }
        return out.toString()
    }

    private fun toneTrack(): AudioTrack {
        val frames = SAMPLE_RATE * TONE_MS / 1000
        val pcm = ShortArray(frames)
        val step = 2.0 * Math.PI * TONE_HZ / SAMPLE_RATE
        for (i in 0 until frames) {
            pcm[i] = (sin(i * step) * TONE_AMPLITUDE * Short.MAX_VALUE).toInt().toShort()
        }
        val track = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(SAMPLE_RATE)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .build(),
            )
            .setTransferMode(AudioTrack.MODE_STATIC)
            .setBufferSizeInBytes(pcm.size * 2)
            .build()
        track.write(pcm, 0, pcm.size)
        return track
    }

    // Reads for READ_MS and returns the RMS level in dBFS, or null if nothing could be read.
    private fun levelDb(rec: AudioRecord, stereo: Boolean): Double? {
        if (rec.recordingState != AudioRecord.RECORDSTATE_RECORDING) return null
        val buf = ShortArray(if (stereo) 1920 else 960)
        var sumSq = 0.0
        var n = 0L
        val deadline = System.currentTimeMillis() + READ_MS
        while (System.currentTimeMillis() < deadline) {
            val read = rec.read(buf, 0, buf.size)
            if (read <= 0) return null
            for (i in 0 until read) {
                val s = buf[i].toDouble()
                sumSq += s * s
            }
            n += read
        }
        if (n == 0L) return null
        val rms = sqrt(sumSq / n) / Short.MAX_VALUE
        return if (rms <= 0.0) -120.0 else 20.0 * log10(rms)
    }

    private fun stateOf(rec: AudioRecord?): String =
        if (rec == null) "null" else if (rec.state == AudioRecord.STATE_INITIALIZED) "init" else "uninit"

    private fun recState(rec: AudioRecord?): String =
        when (rec?.recordingState) {
            null -> "-"
            AudioRecord.RECORDSTATE_RECORDING -> "RECORDING"
            else -> "stopped"
        }

    private fun fmt(db: Double?): String = if (db == null) "-" else "%.1f".format(db)
}
