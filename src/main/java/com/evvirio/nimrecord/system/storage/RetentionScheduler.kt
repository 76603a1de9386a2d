package com.evvirio.nimrecord.system.storage

import android.content.Context
import android.net.Uri
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.evvirio.nimrecord.data.AppPreferences
import com.evvirio.nimrecord.data.recordings.ImportedRecording
import com.evvirio.nimrecord.data.recordings.RecordingsRepository
import com.evvirio.nimrecord.data.transcripts.FavouriteRepository
import com.evvirio.nimrecord.utils.AppLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import java.time.DayOfWeek
import java.time.Duration
import java.time.ZonedDateTime
import java.time.temporal.TemporalAdjusters
import java.util.concurrent.TimeUnit

/**
 * The daily cleanup at the retention time (local clock): deletes the device and Drive recordings
 * older than their retention days, then evicts the oldest device recordings over the storage cap
 * by [StorageCapPolicy].
 */
object RetentionScheduler {
    private const val TAG = "CV:RetentionScheduler"
    const val WORK_NAME = "cv_retention"

    /** Schedules the cleanup at the retention time in the current zone, or cancels it when nothing is set. */
    fun apply(context: Context) {
        val prefs = AppPreferences(context)
        val work = WorkManager.getInstance(context)
        if (prefs.retentionLocalDays <= 0 && prefs.retentionDriveDays <= 0 && prefs.storageCapBytes <= 0L) {
            work.cancelUniqueWork(WORK_NAME)
            return
        }
        val delay = delayUntil(prefs.retentionTimeHour, prefs.retentionTimeMinute, null)
        val request = PeriodicWorkRequest.Builder(SweepWorker::class.java, 1L, TimeUnit.DAYS)
            .setInitialDelay(delay, TimeUnit.MILLISECONDS)
            .build()
        work.enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE, request)
        AppLogger.i(TAG, "Cleanup at ${prefs.retentionTimeHour}:${prefs.retentionTimeMinute}, next in ${delay / 60_000} min")
    }

    /** Milliseconds from [now] to the next [hour]:[minute] local time, on [calendarDay] (Calendar.SUNDAY..) when given. */
    internal fun delayUntil(hour: Int, minute: Int, calendarDay: Int?, now: ZonedDateTime = ZonedDateTime.now()): Long {
        var next = now.withHour(hour).withMinute(minute).withSecond(0).withNano(0)
        if (calendarDay != null) next = next.with(TemporalAdjusters.nextOrSame(DayOfWeek.of((calendarDay + 5) % 7 + 1)))
        if (!next.isAfter(now)) next = next.plusDays(if (calendarDay != null) 7L else 1L)
        return Duration.between(now, next).toMillis()
    }

    /** One cleanup run. */
    class SweepWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
        override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
            val prefs = AppPreferences(applicationContext)
            val now = System.currentTimeMillis()
            var deleted = 0
            prefs.recordingFolderUri?.let { deleted += deleteOlder(it, prefs.retentionLocalDays, now) + evictOverCap(it, prefs.storageCapBytes) }
            prefs.driveFolderUri?.let { deleted += deleteOlder(it, prefs.retentionDriveDays, now) }
            AppLogger.i(TAG, "Cleanup deleted $deleted recordings")
            Result.success()
        }

        private suspend fun deleteOlder(folder: Uri, days: Int, now: Long): Int {
            if (days <= 0) return 0
            val cutoff = now - TimeUnit.DAYS.toMillis(days.toLong())
            return RecordingsRepository.enumerateFolder(applicationContext, folder)
                .filter { it.lastModified in 1 until cutoff }
                .count { delete(folder, it) }
        }

        private suspend fun evictOverCap(folder: Uri, capBytes: Long): Int {
            if (capBytes <= 0L) return 0
            val files = RecordingsRepository.enumerateFolder(applicationContext, folder).associateBy { it.displayName }
            val favourites = FavouriteRepository.favourites(applicationContext).first().toSet()
            val candidates = files.values.map {
                StorageCapPolicy.Candidate(it.displayName, it.sizeBytes, it.lastModified, it.displayName in favourites, ImportedRecording.isImported(it.displayName))
            }
            return StorageCapPolicy.selectForEviction(candidates, capBytes)
                .count { delete(folder, files.getValue(it)) }
        }

        /** Deletes [file] of [folder] and, once it is gone, its sidecars, as a single delete does. */
        private suspend fun delete(folder: Uri, file: RecordingsRepository.FolderFile): Boolean =
            RecordingsRepository.deleteFile(applicationContext, file.uri).also { if (it) RecordingsRepository.deleteWithSidecars(applicationContext, folder, file.displayName) }
    }
}
