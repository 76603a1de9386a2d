package com.evvirio.nimrecord.data.merge

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.evvirio.nimrecord.data.AppPreferences
import com.evvirio.nimrecord.data.recordings.RecordingsRepository
import com.evvirio.nimrecord.data.recordings.db.RecordingDatabase
import com.evvirio.nimrecord.stubs.StandInMediaExtractor
import com.evvirio.nimrecord.stubs.StandInMediaMuxer
import com.evvirio.nimrecord.testing.PhoneStorage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.RandomAccessFile
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class MergeServiceTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val prefs = AppPreferences(ctx)
    private lateinit var recordings: File
    private val first = "Ana_in_20240301_101500.m4a"
    private val second = "Ana_out_20240301_103000.m4a"

    @Before fun setUp() {
        PhoneStorage.install()
        PhoneStorage.folder("Recordings").let { (dir, uri) -> recordings = dir; prefs.recordingFolderUri = uri }
    }

    /** An M4A of [frames] AAC access units (44.1 kHz mono) with random payloads. */
    private fun m4aOf(name: String, frames: Int, seed: Int): File {
        val file = File(recordings, name)
        val random = Random(seed)
        val muxer = StandInMediaMuxer(file, 44100, 1, byteArrayOf(0x12, 0x08))
        for (i in 0 until frames) {
            val bytes = random.nextBytes(150 + random.nextInt(200))
            muxer.writeSample(bytes, 0, bytes.size, i * 1024L * 1_000_000 / 44100)
        }
        muxer.stop()
        return file
    }

    private fun samples(file: File): List<List<Byte>> = RandomAccessFile(file, "r").use { raf ->
        StandInMediaExtractor.read(raf.channel)!!.samples.map { s ->
            ByteArray(s.size).also { raf.seek(s.offset); raf.readFully(it) }.toList()
        }
    }

    @Test fun mergesTwoRecordingsAndUnMergesThem() = runBlocking {
        val a = samples(m4aOf(first, 430, 1))
        val b = samples(m4aOf(second, 215, 2))
        assertEquals(listOf(10L, 5L), RecordingsRepository.listRecordings(ctx).sortedBy { it.displayName }.map { it.durationSeconds })
        val phases = ArrayList<MergePhase>()
        val progress = ArrayList<Int>()

        val merged = MergeService.merge(ctx, second, listOf(first), { progress += it }, { phases += it })

        val name = "Ana_out_20240301_103000_1.m4a"
        assertEquals(MergeService.Outcome.Merged(name), merged)
        assertEquals(listOf(MergePhase.DOWNLOADING, MergePhase.MERGING, MergePhase.DELETING_TEMP, MergePhase.COMPLETED), phases)
        assertEquals(listOf(1, 2), progress)
        assertEquals(a + b, samples(File(recordings, name)))
        assertEquals(listOf(name), recordings.list()!!.toList())
        val parts = RecordingDatabase.get(ctx).mergePartDao().partsFor(name)
        assertEquals(listOf(first to 0L, second to 430L), parts.map { it.sourceDisplayName to it.frameStart })
        assertEquals(listOf(name to 15L), RecordingsRepository.listRecordings(ctx).map { it.displayName to it.durationSeconds })

        val steps = ArrayList<Pair<Int, Boolean>>()
        val split = MergeService.unMerge(ctx, name) { part, done -> steps += part to done }

        assertEquals(MergeService.Outcome.UnMerged(listOf(first, second)), split)
        assertEquals(listOf(1 to false, 1 to true, 2 to false, 2 to true), steps)
        assertEquals(a, samples(File(recordings, first)))
        assertEquals(b, samples(File(recordings, second)))
        assertFalse(File(recordings, name).exists())
        assertEquals(emptyList<Any>(), RecordingDatabase.get(ctx).mergePartDao().partsFor(name))
        assertEquals(listOf(first to 10L, second to 5L), RecordingsRepository.listRecordings(ctx).sortedBy { it.displayName }.map { it.displayName to it.durationSeconds })
    }

    @Test fun keepsOriginalsWhenAskedAndRefusesWhatItCannotJoin() = runBlocking {
        prefs.isKeepOriginalsAfterMerge = true
        m4aOf(first, 50, 1)
        m4aOf(second, 50, 2)
        PhoneStorage.wav(File(recordings, "Ana_in_20240301_110000.wav"), 1000)
        RecordingsRepository.listRecordings(ctx)

        val merged = MergeService.merge(ctx, first, listOf(second), {}, {}) as MergeService.Outcome.Merged
        assertTrue(File(recordings, first).exists() && File(recordings, second).exists())
        // Both parts are still there: un-merging only drops the merged file.
        assertEquals(MergeService.Outcome.UnMerged(listOf(first, second)), MergeService.unMerge(ctx, merged.displayName) { _, _ -> })
        assertEquals(setOf(first, second, "Ana_in_20240301_110000.wav"), recordings.list()!!.toSet())

        assertTrue(MergeService.merge(ctx, first, listOf("Ana_in_20240301_110000.wav"), {}, {}) is MergeService.Outcome.Failed)
        assertTrue(MergeService.unMerge(ctx, first) { _, _ -> } is MergeService.Outcome.Failed)
        assertEquals(setOf(first, second, "Ana_in_20240301_110000.wav"), recordings.list()!!.toSet())
    }
}
