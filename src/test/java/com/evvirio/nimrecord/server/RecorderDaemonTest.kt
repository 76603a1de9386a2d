package com.evvirio.nimrecord.server

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.os.ParcelFileDescriptor
import com.evvirio.nimrecord.stubs.StandInCallAudio
import com.evvirio.nimrecord.stubs.VoipAudioPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.sound.sampled.AudioSystem

/** The recorder's own work against the phone's audio (stand-ins): its self-test and a handoff between sources. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecorderDaemonTest.PhoneSpeaker::class])
class RecorderDaemonTest {
    @get:Rule val tmp = TemporaryFolder()
    private val daemon = RecorderDaemon()
    private val callAudio = StandInCallAudio(frequencyHz = 1000.0, amplitude = 0.25)
    private val micAudio = StandInCallAudio(frequencyHz = 500.0, amplitude = 0.25)

    @Before fun phoneAudio() = ShadowAudioRecord.setSourceProvider { record ->
        val heard = if (record.audioSource == MediaRecorder.AudioSource.MIC) micAudio else callAudio
        object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean) =
                heard.read(record, record.channelCount, audioData, offsetInShorts, sizeInShorts)
        }
    }

    @After fun stop() {
        daemon.destroy()
        ShadowAudioRecord.clearSource()
    }

    @Test fun theSelfTestReportsWhatTheSinkAndTheMicHear() {
        val report = daemon.captureSelfTest()
        assertTrue(report, report.contains("arm=true sink=init mic=init sinkRec=RECORDING micRec=RECORDING"))
        // A sine at a quarter of full scale has an RMS level of -15.1 dBFS.
        assertTrue(report, report.contains("sinkDb=-15.1 micDb=-15.1"))
        assertFalse(VoipAudioPolicy.isArmed())
    }

    @Test fun aHandoffCarriesTheRecordingOnFromTheOtherSource() {
        val file = tmp.newFile("call.wav")
        val fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode("w"))
        assertFalse(daemon.startHandoff("mic", 48_000, 2))
        daemon.startRecording("voice-call", "raw", 128_000, fd)
        Thread.sleep(600)
        assertFalse(daemon.startHandoff("mic", 16_000, 1))
        assertTrue(daemon.startHandoff("mic", 48_000, 2))
        Thread.sleep(600)
        daemon.stopRecording()
        fd.close()

        val left = leftChannel(file)
        val half = left.size / 2
        assertEquals(1000.0, frequency(left.copyOfRange(0, half - 4_800)), 20.0)
        assertEquals(500.0, frequency(left.copyOfRange(half + 4_800, left.size)), 20.0)
        assertFalse(daemon.isRecording)
    }

    @Test fun aFailedWriteEndsTheAppCallRecordingNotTheProcess() {
        val uncaught = mutableListOf<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, t -> uncaught += t }
        try {
            fun record(source: Int) = AudioRecord(source, 48_000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 7_680).apply { startRecording() }
            val full = object : PcmSink {
                override fun write(pcm: ShortArray, length: Int) = throw IOException("No space left on device")
                override fun finish() {}
            }
            val session = VoipCaptureSession(record(MediaRecorder.AudioSource.MIC), record(MediaRecorder.AudioSource.VOICE_CALL), full, 48_000)
            val end = System.currentTimeMillis() + 10_000
            while (session.isRunning && System.currentTimeMillis() < end) Thread.sleep(10)
            session.stop()
            assertEquals(emptyList<Throwable>(), uncaught)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
    }

    @Test(expected = IllegalArgumentException::class)
    fun anUnknownSourceIsRefused() {
        daemon.startRecording("radio", "raw", 128_000, ParcelFileDescriptor.open(tmp.newFile(), ParcelFileDescriptor.parseMode("w")))
    }

    private fun leftChannel(file: File): ShortArray = AudioSystem.getAudioInputStream(file).use { wav ->
        val pcm = ByteBuffer.wrap(wav.readAllBytes()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        ShortArray(pcm.remaining() / 2) { pcm.get(it * 2) }
    }

    private fun frequency(samples: ShortArray): Double =
        (1 until samples.size).count { (samples[it - 1] < 0) != (samples[it] < 0) } / 2.0 / (samples.size / 48_000.0)

    /** The phone's audio output takes the 16-bit PCM the self-test plays (Robolectric's track takes only bytes). */
    @Implements(AudioTrack::class)
    class PhoneSpeaker : ShadowAudioTrack() {
        @Implementation
        @Suppress("UNUSED_PARAMETER")
        protected fun native_write_short(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, format: Int, isBlocking: Boolean): Int =
            sizeInShorts
    }
}
