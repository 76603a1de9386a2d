package com.evvirio.nimrecord.transcription.model

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.evvirio.nimrecord.data.AppPreferences
import com.evvirio.nimrecord.stubs.StandInModelHost
import com.evvirio.nimrecord.ui.common.ModelBackupState
import com.evvirio.nimrecord.ui.common.ModelDownloadState
import com.evvirio.nimrecord.ui.common.rememberModelBackupState
import com.evvirio.nimrecord.ui.common.rememberModelDownloadState
import java.io.File
import java.io.RandomAccessFile
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Models come and go through WorkManager: downloaded from the stand-in host (resumed, refused on a
 * bad hash), imported from a picked document (refused when it is the wrong file), backed up to one,
 * and deleted; each time the rows' state follows.
 */
@RunWith(RobolectricTestRunner::class)
class ModelWorkTest {
    @get:Rule val rule = createComposeRule()
    @get:Rule val tmp = TemporaryFolder()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var hostDir: File
    private lateinit var host: StandInModelHost
    private var refresh by mutableIntStateOf(0)
    private var state: ModelDownloadState? = null

    @Before fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        hostDir = tmp.newFolder("host")
        ModelTransfer.catalogue().forEach { StandInModelHost.writeStandInModel(hostDir, it.fileName, it.sizeBytes) }
        host = StandInModelHost(hostDir)
        AppPreferences(context).modelDownloadBaseUrl = host.baseUrl
        Docs.dir = tmp.newFolder("docs")
        Robolectric.setupContentProvider(Docs::class.java, Docs.AUTHORITY)
    }

    @After fun tearDown() = host.close()

    private fun watch(model: DownloadableModel) = rule.setContent { state = rememberModelDownloadState(model, refresh).value }

    private fun awaitState(expected: ModelDownloadState) = rule.waitUntil(TIMEOUT) { state == expected }

    /** Lets [name]'s latest work run (its network constraint met) and returns how it ended. */
    private fun finish(name: String): WorkInfo {
        val work = WorkManager.getInstance(context)
        val id = work.getWorkInfosForUniqueWork(name).get().last().id
        WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(id)
        rule.waitUntil(TIMEOUT) { work.getWorkInfoById(id).get()!!.state.isFinished }
        return work.getWorkInfoById(id).get()!!
    }

    private fun download(model: DownloadableModel): WorkInfo {
        ModelDownloadWorker.enqueue(context, model)
        return finish(ModelDownloadWorker.workNameFor(model))
    }

    private fun install(model: DownloadableModel) = File(hostDir, model.fileName).copyTo(File(ModelRepository.modelsDir(context), model.fileName))

    private fun doc(name: String): Uri = Uri.parse("content://${Docs.AUTHORITY}/$name")

    @Test fun downloadsAModelFromTheHost() {
        val model = TranscriptionModel.TINY
        watch(model)
        awaitState(ModelDownloadState.Absent)
        assertEquals(WorkInfo.State.SUCCEEDED, download(model).state)
        assertArrayEquals(File(hostDir, model.fileName).readBytes(), ModelRepository.pathFor(context, model)!!.readBytes())
        assertEquals(listOf(""), host.ranges)
        awaitState(ModelDownloadState.Installed)
    }

    @Test fun aDroppedDownloadResumesFromItsPartialFile() {
        val model = TranscriptionModel.BASE
        watch(model)
        host.dropAfterBytes = 1_000_000
        val dropped = download(model)
        assertEquals(ModelDownloadWorker.ERROR_DOWNLOAD, dropped.outputData.getString(ModelDownloadWorker.KEY_ERROR))
        assertEquals(1_000_000L, ModelRepository.partialBytes(context, model))
        awaitState(ModelDownloadState.Failed(ModelDownloadWorker.ERROR_DOWNLOAD))

        host.dropAfterBytes = null
        assertEquals(WorkInfo.State.SUCCEEDED, download(model).state)
        assertEquals(listOf("", "bytes=1000000-"), host.ranges)
        assertEquals(model.sha256, ModelRepository.pathFor(context, model)!!.inputStream().use { ModelTransfer.hashOnly(it) { false } })
        assertEquals(0L, ModelRepository.partialBytes(context, model))
        awaitState(ModelDownloadState.Installed)
    }

    @Test fun aDownloadWhoseHashDiffersIsRefusedAndDropped() {
        val model = TranscriptionModel.TINY
        RandomAccessFile(File(hostDir, model.fileName), "rw").use { it.seek(500_000); it.write(0x5a) }
        watch(model)
        val refused = download(model)
        assertEquals(ModelDownloadWorker.ERROR_VERIFICATION, refused.outputData.getString(ModelDownloadWorker.KEY_ERROR))
        assertFalse(ModelRepository.isInstalled(context, model))
        assertEquals(0L, ModelRepository.partialBytes(context, model))
        awaitState(ModelDownloadState.Failed(ModelDownloadWorker.ERROR_VERIFICATION))
    }

    @Test fun importsAPickedModelFile() {
        val model = TranscriptionModel.SMALL
        File(hostDir, model.fileName).copyTo(File(Docs.dir, "picked.bin"))
        watch(model)
        ModelTransferWorker.enqueueImport(context, model, doc("picked.bin"))
        assertEquals(WorkInfo.State.SUCCEEDED, finish(ModelTransferWorker.importWorkName(model)).state)
        assertTrue(ModelRepository.isInstalled(context, model))
        awaitState(ModelDownloadState.Installed)
    }

    @Test fun importRefusesAFileOfTheWrongSizeOrAnotherModels() {
        val model = TranscriptionModel.BASE
        File(Docs.dir, "short.bin").writeBytes(ByteArray(1_234))
        File(hostDir, TranscriptionModel.TINY.fileName).copyTo(File(Docs.dir, "tiny.bin"))
        watch(model)

        ModelTransferWorker.enqueueImport(context, model, doc("short.bin"))
        val wrong = finish(ModelTransferWorker.importWorkName(model))
        assertEquals(ModelTransferWorker.ERROR_WRONG_FILE, wrong.outputData.getString(ModelTransferWorker.KEY_ERROR))
        awaitState(ModelDownloadState.ImportFailed(ModelTransferWorker.ERROR_WRONG_FILE, null))

        ModelTransferWorker.enqueueImport(context, model, doc("tiny.bin"))
        finish(ModelTransferWorker.importWorkName(model))
        awaitState(ModelDownloadState.ImportFailed(ModelTransferWorker.ERROR_OTHER_MODEL, TranscriptionModel.TINY.id))
        assertFalse(ModelRepository.isInstalled(context, model))
        assertEquals(emptyList<String>(), ModelRepository.modelsDir(context).list()!!.toList())
    }

    @Test fun backsAnInstalledModelUpToADocument() {
        val model = TranscriptionModel.TINY
        install(model)
        var backup: ModelBackupState? = null
        rule.setContent { backup = rememberModelBackupState(model).value }
        ModelTransferWorker.enqueueBackup(context, model, doc("backup.bin"))
        assertEquals(WorkInfo.State.SUCCEEDED, finish(ModelTransferWorker.backupWorkName(model)).state)
        assertArrayEquals(File(hostDir, model.fileName).readBytes(), File(Docs.dir, "backup.bin").readBytes())
        rule.waitUntil(TIMEOUT) { backup == ModelBackupState.Done }
    }

    @Test fun deletingAModelLeavesItAbsent() {
        val model = TranscriptionModel.TINY
        install(model)
        watch(model)
        awaitState(ModelDownloadState.Installed)
        ModelRepository.delete(context, model)
        // As the settings screen bumps its update trigger (applied at once: a bare write from a test waits for a frame).
        Snapshot.withMutableSnapshot { refresh++ }
        awaitState(ModelDownloadState.Absent)
        assertFalse(File(ModelRepository.modelsDir(context), model.fileName).exists())
    }

    /** The documents app the user picks from and saves to: the files of [dir], by name, with their sizes. */
    class Docs : ContentProvider() {
        companion object {
            const val AUTHORITY = "com.evvirio.nimrecord.test.docs"
            lateinit var dir: File
        }

        override fun onCreate() = true

        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
            MatrixCursor(arrayOf(OpenableColumns.SIZE)).apply { addRow(arrayOf(File(dir, uri.lastPathSegment!!).length())) }

        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(dir, uri.lastPathSegment!!), ParcelFileDescriptor.parseMode(mode))

        override fun getType(uri: Uri) = "application/octet-stream"

        override fun insert(uri: Uri, values: ContentValues?): Uri? = null

        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    private companion object {
        const val TIMEOUT = 20_000L
    }
}
