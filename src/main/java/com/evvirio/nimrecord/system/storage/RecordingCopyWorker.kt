package com.evvirio.nimrecord.system.storage

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.evvirio.nimrecord.data.recordings.RecordingCatalog
import com.evvirio.nimrecord.utils.AppLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Copies one recording or sidecar to the Drive folder by [CloudCopyPolicy]: written under a staging
 * name and renamed once complete, a complete copy already there kept, a partial one replaced; retried
 * until the attempt cap. Then the local copy is deleted when asked and the catalog told.
 */
class RecordingCopyWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val src = inputData.getString("srcUri")?.let(Uri::parse)
        val folder = inputData.getString("destFolderUri")?.let(Uri::parse)
        val name = inputData.getString("displayName")
        if (src == null || folder == null || name == null) return@withContext Result.failure()
        val deleteLocal = inputData.getBoolean("deleteLocalAfter", false)
        try {
            val ctx = applicationContext
            val local = DocumentFile.fromSingleUri(ctx, src)
            val lastModified = local?.lastModified() ?: 0L
            val size = SafHelper.fileSize(ctx, src)
            val copy = copy(ctx, src, folder, name, inputData.getString("mimeType") ?: "application/octet-stream", size)
            val deleted = deleteLocal && SafHelper.deleteDocument(local, "the local copy of '$name'")
            if (!inputData.getBoolean("isSidecar", false)) {
                val localGone = CloudCopyPolicy.shouldClearLocalReference(deleteLocal, deleted)
                RecordingCatalog.markDrive(ctx, name, copy, size.takeIf { it > 0L }, localGone, lastModified)
            }
            AppLogger.i(TAG, "'$name' is in the Drive folder")
            Result.success()
        } catch (e: Exception) {
            if (CloudCopyPolicy.isLastAttempt(runAttemptCount)) {
                AppLogger.e(TAG, "Giving up copying '$name' after ${runAttemptCount + 1} attempts: ${e.message}")
                Result.failure()
            } else {
                AppLogger.w(TAG, "Copying '$name' failed (attempt ${runAttemptCount + 1}): ${e.message}")
                Result.retry()
            }
        }
    }

    /** The Drive document of [name]: the complete copy already there, or a new one staged and renamed. */
    private fun copy(ctx: Context, src: Uri, folder: Uri, name: String, mime: String, size: Long): Uri {
        val dir = DocumentFile.fromTreeUri(ctx, folder)?.takeIf { it.isDirectory } ?: throw IOException("no Drive folder at $folder")
        val staging = CloudCopyPolicy.stagingNameFor(name)
        var existing: DocumentFile? = null
        for (child in dir.listFiles()) {
            when (child.name) {
                name -> existing = child
                staging -> SafHelper.deleteDocument(child, "the stale staging copy '$staging'")
            }
        }
        existing?.let {
            if (CloudCopyPolicy.verdict(it.length(), size) == ExistingCopyVerdict.COMPLETE) return it.uri
            if (!SafHelper.deleteDocument(it, "the partial copy '$name'")) throw IOException("cannot replace the partial '$name'")
        }
        val target = dir.createFile(mime, staging) ?: throw IOException("cannot create '$staging'")
        try {
            val resolver = ctx.contentResolver
            (resolver.openInputStream(src) ?: throw IOException("cannot read $src")).use { input ->
                (resolver.openOutputStream(target.uri) ?: throw IOException("cannot write '$staging'")).use { input.copyTo(it) }
            }
            if (!target.renameTo(name)) throw IOException("cannot rename '$staging' to '$name'")
        } catch (e: Exception) {
            SafHelper.deleteDocument(target, "the unfinished copy '$staging'")
            throw e
        }
        return target.uri
    }

    companion object {
        private const val TAG = "CV:RecordingCopy"

        /** Queues the copy of [src] as [displayName] into [folder] once (a name already queued is kept). */
        fun enqueue(context: Context, src: Uri, folder: Uri, displayName: String, mimeType: String, deleteLocalAfter: Boolean, isSidecar: Boolean) {
            val request = OneTimeWorkRequest.Builder(RecordingCopyWorker::class.java)
                .setInputData(
                    Data.Builder()
                        .putString("srcUri", src.toString())
                        .putString("destFolderUri", folder.toString())
                        .putString("displayName", displayName)
                        .putString("mimeType", mimeType)
                        .putBoolean("deleteLocalAfter", deleteLocalAfter)
                        .putBoolean("isSidecar", isSidecar)
                        .build()
                )
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.LINEAR, 30, TimeUnit.SECONDS)
                .build()
            WorkManager.getInstance(context).enqueueUniqueWork("cv_drive_copy_$displayName", ExistingWorkPolicy.KEEP, request)
        }
    }
}
