package com.evvirio.nimrecord.transcription

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.evvirio.nimrecord.data.AppPreferences
import com.evvirio.nimrecord.data.TranscriptionMode
import com.evvirio.nimrecord.data.transcripts.TranscriptRepository
import com.evvirio.nimrecord.data.transcripts.TranscriptStatus
import com.evvirio.nimrecord.data.transcripts.db.TranscriptState
import com.evvirio.nimrecord.stubs.StandInModelHost
import com.evvirio.nimrecord.testing.PhoneStorage
import com.evvirio.nimrecord.transcription.model.ModelRepository
import com.evvirio.nimrecord.transcription.model.TranscriptionModel
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit
import kotlin.math.sin
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Recordings in the folder are transcribed through TranscriptionScheduler, the worker, the engine and
 * the stand-in whisper library; the transcript and its status come back through TranscriptRepository.
 */
@RunWith(RobolectricTestRunner::class)
class TranscriptionWorkTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val prefs = AppPreferences(context)
    private val work get() = WorkManager.getInstance(context)
    private lateinit var folder: File

    @Before fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        PhoneStorage.install()
        // Where the installer puts the app's native libraries (the stand-in whisper library here).
        context.applicationInfo.nativeLibraryDir = System.getProperty("java.library.path")
        val (dir, tree) = PhoneStorage.folder("Recordings")
        folder = dir
        prefs.recordingFolderUri = tree
        prefs.transcriptionModelId = TranscriptionModel.TINY.id
        StandInModelHost.writeStandInModel(ModelRepository.modelsDir(context), TranscriptionModel.TINY.fileName, TranscriptionModel.TINY.sizeBytes)
    }

    /**
     * A 16 kHz WAV of [sentences]: each is a list of word tones (Hz) of 300 ms with 100 ms between
     * words, and 1 s of silence between sentences. Returns each sentence's start in ms.
     */
    private fun speech(name: String, sentences: List<List<Int>>): List<Long> {
        val rate = 16_000
        val pcm = ArrayList<Short>()
        val starts = ArrayList<Long>()
        fun silence(ms: Int) = repeat(rate * ms / 1000) { pcm += 0 }
        silence(500)
        for (words in sentences) {
            starts += pcm.size * 1000L / rate
            for (hz in words) {
                repeat(rate * 300 / 1000) { i -> pcm += (sin(i * 2 * Math.PI * hz / rate) * 9000).toInt().toShort() }
                silence(100)
            }
            silence(1000)
        }
        val buf = ByteBuffer.allocate(44 + pcm.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        buf.put("RIFF".toByteArray()).putInt(36 + pcm.size * 2).put("WAVE".toByteArray())
        buf.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
        buf.put("data".toByteArray()).putInt(pcm.size * 2)
        pcm.forEach { buf.putShort(it) }
        File(folder, name).writeBytes(buf.array())
        return starts
    }

    private fun infos(name: String) = work.getWorkInfosForUniqueWork(name).get()

    private fun await(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 120_000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    private fun finish(name: String): WorkInfo {
        val id = infos(name).last().id
        WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(id)
        await("$name to finish") { work.getWorkInfoById(id).get()!!.state.isFinished }
        return work.getWorkInfoById(id).get()!!
    }

    private fun transcript(name: String) = runBlocking { TranscriptRepository.transcript(context, name).first().transcript }

    @Test fun aCallIsTranscribedAfterItEndsWhenTheModeSaysSo() {
        val name = "Ana_out_20240301_101500.wav"
        val starts = speech(name, listOf(listOf(300, 500, 700), listOf(900, 1200), listOf(440, 440, 2000, 650)))

        TranscriptionScheduler.transcribeAfterCallIfEnabled(context, name)
        assertTrue(infos(TranscriptionScheduler.NOW).isEmpty())

        prefs.transcriptionMode = TranscriptionMode.AFTER_EACH_CALL
        TranscriptionScheduler.transcribeAfterCallIfEnabled(context, name)
        val queued = infos(TranscriptionScheduler.NOW).single()
        assertEquals(WorkInfo.State.ENQUEUED, queued.state)
        assertTrue(queued.constraints.requiresCharging())

        assertEquals(WorkInfo.State.SUCCEEDED, finish(TranscriptionScheduler.NOW).state)
        val done = transcript(name)!!
        assertEquals(done.transcript.errorMessage, TranscriptState.DONE, done.transcript.state)
        assertEquals(TranscriptionModel.TINY.id, done.transcript.modelId)
        // One segment per sentence, where it starts in the audio, with one word per tone.
        val segments = done.segments.sortedBy { it.startMs }
        assertEquals(3, segments.size)
        segments.zip(starts).forEach { (segment, start) -> assertTrue("${segment.startMs} vs $start", segment.startMs in start - 60..start + 60) }
        assertEquals(listOf(3, 2, 4), segments.map { it.text.trimEnd('.').split(' ').size })
        // Same tone, same word: the model reads the audio, not a script.
        val last = segments[2].text.trimEnd('.').lowercase().split(' ')
        assertEquals(last[0], last[1])
        assertTrue(last[1] != last[2])
        assertEquals(mapOf(name to TranscriptStatus.DONE), runBlocking { TranscriptRepository.statusesFor(context, listOf(name)).first() })
    }

    @Test fun stoppingAbortsWhisperMidRunAndTheRecordingStaysQueued() {
        val name = "Ben_in_20240302_090000.wav"
        speech(name, List(12) { s -> List(10) { w -> 250 + 90 * ((s * 7 + w * 3) % 20) } })
        runBlocking { TranscriptRepository.retry(context, name, "en") }
        await("whisper to start") { TranscriptionEngine.whisperActive && TranscriptionEngine.progressPercent() > 0 }

        TranscriptionScheduler.stopNow(context)
        await("the run to stop") { !TranscriptionEngine.isRunning && transcript(name)?.transcript?.state == TranscriptState.QUEUED }
        assertEquals(WorkInfo.State.CANCELLED, infos(TranscriptionScheduler.NOW).last().state)
        assertTrue(TranscriptionEngine.abortRequested.get())
        assertTrue(WhisperNative.progressPercent() < 100)
        assertEquals(0, transcript(name)!!.segments.size)
    }

    @Test fun theNightlySweepTakesUntranscribedRecordingsUpToTheLimitAndRefusesTooLongOnes() {
        // Over two hours (a sparse file: only its header is written).
        val long = File(folder, "Cy_in_20240101_080000.wav")
        val bytes = 8000L * 2 * (TranscriptionLengthLimit.MAX_MS / 1000 + 60)
        RandomAccessFile(long, "rw").use { f ->
            val head = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            head.put("RIFF".toByteArray()).putInt((36 + bytes).toInt()).put("WAVE".toByteArray())
            head.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
            head.put("data".toByteArray()).putInt(bytes.toInt())
            f.write(head.array())
            f.setLength(44 + bytes)
        }
        long.setLastModified(1_000_000L)
        File(folder, "Di_in_20240102_080000.wav").also { speech(it.name, listOf(listOf(500, 800))) }.setLastModified(2_000_000L)
        File(folder, "Ed_in_20240103_080000.wav").also { speech(it.name, listOf(listOf(600))) }.setLastModified(3_000_000L)
        prefs.transcriptionMode = TranscriptionMode.AUTOMATIC
        prefs.transcriptionHour = 3
        prefs.transcriptionBatchLimit = 2
        TranscriptionScheduler.apply(context)

        val sweep = infos(TranscriptionScheduler.SWEEP).single()
        assertEquals(TimeUnit.DAYS.toMillis(1), sweep.periodicityInfo!!.repeatIntervalMillis)
        assertTrue(sweep.initialDelayMillis in 1..TimeUnit.DAYS.toMillis(1))
        assertTrue(sweep.constraints.requiresCharging())
        WorkManagerTestInitHelper.getTestDriver(context)!!.apply { setInitialDelayMet(sweep.id); setAllConstraintsMet(sweep.id) }
        await("the sweep to run") { transcript("Di_in_20240102_080000.wav")?.transcript?.state == TranscriptState.DONE }

        val refused = transcript(long.name)!!.transcript
        assertEquals(TranscriptState.FAILED to "too-long", refused.state to refused.errorMessage)
        assertEquals(1, transcript("Di_in_20240102_080000.wav")!!.segments.size)
        assertEquals(null, transcript("Ed_in_20240103_080000.wav"))

        prefs.transcriptionMode = TranscriptionMode.MANUAL
        TranscriptionScheduler.apply(context)
        assertEquals(WorkInfo.State.CANCELLED, infos(TranscriptionScheduler.SWEEP).single().state)
    }
}
