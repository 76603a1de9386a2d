package com.evvirio.nimrecord.system.storage

import android.content.Context
import androidx.documentfile.provider.DocumentFile
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.evvirio.nimrecord.data.AppPreferences
import com.evvirio.nimrecord.data.StorageTarget
import com.evvirio.nimrecord.data.SyncScheduleMode
import com.evvirio.nimrecord.utils.AppLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.TimeUnit

/**
 * The daily or weekly copy to the Drive folder when the sync schedule isn't immediate: at the sync
 * time (and day) a sweep queues a [RecordingCopyWorker] for every file the Drive folder lacks.
 */
object SyncScheduler {
    private const val TAG = "CV:SyncScheduler"
    const val WORK_NAME = "cv_drive_sync"

    /** Schedules the sweep by the settings, or cancels it when copies are immediate or go nowhere. */
    fun apply(context: Context) {
        val prefs = AppPreferences(context)
        val work = WorkManager.getInstance(context)
        val mode = prefs.syncScheduleMode
        if (mode == SyncScheduleMode.IMMEDIATE || prefs.storageTarget == StorageTarget.LOCAL || prefs.driveFolderUri == null) {
            work.cancelUniqueWork(WORK_NAME)
            return
        }
        val weekly = mode == SyncScheduleMode.WEEKLY
        val delay = RetentionScheduler.delayUntil(prefs.syncTimeHour, prefs.syncTimeMinute, prefs.syncDayOfWeek.takeIf { weekly })
        val request = PeriodicWorkRequest.Builder(SweepWorker::class.java, if (weekly) 7L else 1L, TimeUnit.DAYS)
            .setInitialDelay(delay, TimeUnit.MILLISECONDS)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        work.enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE, request)
        AppLogger.i(TAG, "Drive copies $mode at ${prefs.syncTimeHour}:${prefs.syncTimeMinute}, next in ${delay / 60_000} min")
    }

    /** Queues a copy of each recording and sidecar of the recording folder that the Drive folder lacks. */
    class SweepWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
        override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
            val ctx = applicationContext
            val prefs = AppPreferences(ctx)
            val target = prefs.storageTarget
            val drive = prefs.driveFolderUri
            val local = prefs.recordingFolderUri
            if (target == StorageTarget.LOCAL || drive == null || local == null) return@withContext Result.success()
            val present = DocumentFile.fromTreeUri(ctx, drive)?.listFiles().orEmpty().associate { it.name to it.length() }
            var queued = 0
            for (file in DocumentFile.fromTreeUri(ctx, local)?.listFiles().orEmpty()) {
                val name = file.name ?: continue
                if (!file.isFile || name == HideRecordings.MARKER || CloudCopyPolicy.isStagingName(name)) continue
                if (!CloudCopyPolicy.mayGoToCloud(name)) continue
                val there = present[name]
                if (there != null && CloudCopyPolicy.verdict(there, file.length()) == ExistingCopyVerdict.COMPLETE) continue
                val mime = file.type ?: "application/octet-stream"
                RecordingCopyWorker.enqueue(ctx, file.uri, drive, name, mime, target == StorageTarget.DRIVE, !mime.startsWith("audio/"))
                queued++
            }
            AppLogger.i(TAG, "Sync sweep queued $queued copies to Drive")
            Result.success()
        }
    }
}
