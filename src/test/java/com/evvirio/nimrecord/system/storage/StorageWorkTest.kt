package com.evvirio.nimrecord.system.storage

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.work.workDataOf
import com.evvirio.nimrecord.data.AppPreferences
import com.evvirio.nimrecord.data.StorageTarget
import com.evvirio.nimrecord.data.SyncScheduleMode
import com.evvirio.nimrecord.data.recordings.RecordingCatalog
import com.evvirio.nimrecord.data.transcripts.FavouriteRepository
import com.evvirio.nimrecord.stubs.StandInDocumentsProvider
import com.evvirio.nimrecord.testing.PhoneStorage
import com.evvirio.nimrecord.ui.viewmodels.SettingsViewModel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.util.TimeZone

/**
 * Recordings go to the Drive folder (a second SAF provider) through WorkManager, at once or at the
 * sync time; the daily cleanup deletes what is past its days and evicts the oldest over the cap, and
 * follows a time-zone change.
 */
@RunWith(RobolectricTestRunner::class)
class StorageWorkTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val prefs = AppPreferences(context)
    private val work get() = WorkManager.getInstance(context)
    private val driver get() = WorkManagerTestInitHelper.getTestDriver(context)!!
    private lateinit var local: File
    private lateinit var localTree: Uri
    private lateinit var drive: File
    private val zone = TimeZone.getDefault()

    @Before fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        PhoneStorage.install()
        Robolectric.setupContentProvider(StandInDocumentsProvider::class.java, DRIVE)
        PhoneStorage.folder("Recordings").let { local = it.first; localTree = it.second }
        drive = PhoneStorage.folder("Drive").first
        (local.listFiles()!! + drive.listFiles()!!).forEach { it.deleteRecursively() }
        prefs.recordingFolderUri = localTree
        prefs.driveFolderUri = DocumentsContract.buildTreeDocumentUri(DRIVE, "primary:Drive")
    }

    @After fun tearDown() = TimeZone.setDefault(zone)

    private fun file(dir: File, name: String, bytes: Int = 100, daysOld: Int = 0) = File(dir, name).apply {
        writeBytes(ByteArray(bytes) { (it + name.length).toByte() })
        setLastModified(System.currentTimeMillis() - daysOld * 86_400_000L - 60_000L)
    }

    private fun await(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    /** Lets the one-time work [id] run (its network there) and waits for its end. */
    private fun runOnce(info: WorkInfo): WorkInfo {
        driver.setAllConstraintsMet(info.id)
        await("work ${info.id}") { work.getWorkInfoById(info.id).get()!!.state.isFinished }
        return work.getWorkInfoById(info.id).get()!!
    }

    private fun scheduled(name: String): WorkInfo = work.getWorkInfosForUniqueWork(name).get().single { !it.state.isFinished }

    /** Lets the periodic work [name] come due once and waits for the run to end. */
    private fun runPeriodic(name: String) {
        val id = scheduled(name).id
        driver.setInitialDelayMet(id)
        driver.setAllConstraintsMet(id)
        // Due now until it runs, then queued a period (a day or more) on, however soon the run ends.
        await(name) { work.getWorkInfoById(id).get()!!.let { it.state == WorkInfo.State.ENQUEUED && it.nextScheduleTimeMillis > System.currentTimeMillis() + 3_600_000 } }
    }

    /** The local time of day at which [info] first comes due, in [zoneId]. */
    private fun dueAt(info: WorkInfo, zoneId: String) =
        Instant.now().plusMillis(info.initialDelayMillis).atZone(ZoneId.of(zoneId)).toLocalTime().withSecond(0).withNano(0).toString()

    @Test fun aNewRecordingIsCopiedToDriveAtOnceReplacingAPartialCopy() {
        prefs.storageTarget = StorageTarget.DRIVE
        val name = "20261201_101010_in_+15550001.m4a"
        val source = file(local, name, bytes = 4000)
        val bytes = source.readBytes()
        file(drive, name, bytes = 1000)
        file(drive, CloudCopyPolicy.stagingNameFor(name), bytes = 10)

        StorageRouter.route(context, PhoneStorage.documentIn(localTree, source), name, "audio/mp4")
        val copy = work.getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get().single()
        assertEquals(WorkInfo.State.SUCCEEDED, runOnce(copy).state)

        assertArrayEquals("the partial copy is replaced", bytes, File(drive, name).readBytes())
        assertEquals(listOf(name), drive.list()!!.toList())
        assertFalse("Drive-only keeps no device copy", source.exists())
        val row = runBlocking { RecordingCatalog.all(context) }.single()
        assertNull(row.localUri)
        assertTrue(row.driveUri!!.startsWith("content://$DRIVE/"))
    }

    @Test fun aCopyIsRetriedUntilTheAttemptCap() {
        val input = workDataOf(
            "srcUri" to PhoneStorage.documentIn(localTree, File(local, "gone.m4a")).toString(),
            "destFolderUri" to prefs.driveFolderUri.toString(), "displayName" to "gone.m4a", "mimeType" to "audio/mp4",
        )
        fun attempt(n: Int) = runBlocking {
            TestListenableWorkerBuilder.from(context, RecordingCopyWorker::class.java).setInputData(input).setRunAttemptCount(n).build().doWork()
        }
        assertEquals(ListenableWorker.Result.retry(), attempt(0))
        assertEquals(ListenableWorker.Result.failure(), attempt(CloudCopyPolicy.MAX_ATTEMPTS - 1))
        assertEquals("no staging copy is left behind", 0, drive.list()!!.size)
    }

    @Test fun onADailyScheduleTheSweepCopiesWhatDriveLacks() {
        prefs.storageTarget = StorageTarget.BOTH
        prefs.syncScheduleMode = SyncScheduleMode.DAILY
        prefs.syncTimeHour = 22
        prefs.syncTimeMinute = 30
        val name = "20261202_080000_out_+15550002.m4a"
        val source = file(local, name, bytes = 3000)
        file(local, "20261202_080000_out_+15550002.json", bytes = 50)
        file(local, "imported_audio_20261201_090000_memo.m4a")
        file(local, "20261130_070000_in_+15550003.m4a", bytes = 700)
        file(drive, "20261130_070000_in_+15550003.m4a", bytes = 700)

        StorageRouter.route(context, PhoneStorage.documentIn(localTree, source), name, "audio/mp4")
        assertEquals("nothing goes before the sync time", listOf("20261130_070000_in_+15550003.m4a"), drive.list()!!.toList())
        assertEquals("22:30", dueAt(scheduled(SyncScheduler.WORK_NAME), TimeZone.getDefault().id))

        runPeriodic(SyncScheduler.WORK_NAME)
        val copies = work.getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get().filter { it.periodicityInfo == null }
        assertEquals(2, copies.size)
        copies.forEach { assertEquals(WorkInfo.State.SUCCEEDED, runOnce(it).state) }
        assertEquals(
            listOf("20261130_070000_in_+15550003.m4a", "20261202_080000_out_+15550002.json", name),
            drive.list()!!.sorted(),
        )
        assertArrayEquals(source.readBytes(), File(drive, name).readBytes())
        assertTrue("both targets keep the device copy", source.exists())
    }

    @Test fun retentionDeletesWhatIsOlderThanItsDaysAndKeepsTheRest() {
        prefs.retentionLocalDays = 7
        prefs.retentionDriveDays = 30
        file(local, "old.m4a", daysOld = 8)
        file(local, "recent.m4a", daysOld = 6)
        file(drive, "old.m4a", daysOld = 8)
        file(drive, "ancient.m4a", daysOld = 31)
        file(local, "old.json")
        file(drive, "ancient.txt") // the deleted recordings' sidecars go with them
        RetentionScheduler.apply(context)
        runPeriodic(RetentionScheduler.WORK_NAME)
        assertEquals(listOf("recent.m4a"), local.list()!!.toList())
        assertEquals(listOf("old.m4a"), drive.list()!!.toList())
    }

    @Test fun theCapEvictsTheOldestFirstButNotFavourites() {
        prefs.storageCapBytes = 250
        file(local, "a.m4a", daysOld = 4)
        file(local, "b.m4a", daysOld = 3)
        file(local, "c.m4a", daysOld = 2)
        file(local, "d.m4a", daysOld = 1)
        runBlocking { FavouriteRepository.toggle(context, "a.m4a", isFavourite = false) }
        RetentionScheduler.apply(context)
        runPeriodic(RetentionScheduler.WORK_NAME)
        assertEquals(listOf("a.m4a", "d.m4a"), local.list()!!.sorted())
    }

    @Test fun aTimeZoneChangeReAppliesTheSchedule() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        prefs.retentionLocalDays = 7
        prefs.retentionTimeHour = 4
        RetentionScheduler.apply(context)
        assertEquals("04:00", dueAt(scheduled(RetentionScheduler.WORK_NAME), "UTC"))

        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"))
        context.sendBroadcast(Intent(Intent.ACTION_TIMEZONE_CHANGED).setPackage(context.packageName))
        ShadowLooper.idleMainLooper()
        assertEquals("04:00", dueAt(scheduled(RetentionScheduler.WORK_NAME), "Asia/Kolkata"))
    }

    @Test fun settingsChangesTakeEffect() {
        val vm = SettingsViewModel(ApplicationProvider.getApplicationContext<Application>())
        vm.isHideRecordingsEnabled = true
        await("the .nomedia marker") { File(local, HideRecordings.MARKER).exists() }

        val old = DocumentsContract.buildTreeDocumentUri(DRIVE, "primary:OldDrive")
        runBlocking { RecordingCatalog.markDrive(context, "x.m4a", DocumentsContract.buildDocumentUriUsingTree(old, "primary:OldDrive/x.m4a"), 100, false, 1) }
        file(drive, "x.m4a")
        vm.storageTarget = StorageTarget.BOTH
        vm.setDriveFolderUri(prefs.driveFolderUri!!)
        await("the catalog re-pointed at the new Drive folder") {
            runBlocking { RecordingCatalog.all(context) }.single().driveUri!!.contains("/tree/primary%3ADrive/")
        }

        vm.syncScheduleMode = SyncScheduleMode.WEEKLY
        assertEquals(7 * 86_400_000L, scheduled(SyncScheduler.WORK_NAME).periodicityInfo!!.repeatIntervalMillis)
    }

    private companion object {
        const val DRIVE = "com.google.android.apps.docs.storage"
    }
}
