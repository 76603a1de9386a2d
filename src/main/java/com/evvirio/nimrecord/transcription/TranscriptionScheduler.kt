package com.evvirio.nimrecord.transcription

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.evvirio.nimrecord.data.AppPreferences
import com.evvirio.nimrecord.data.TranscriptionMode
import com.evvirio.nimrecord.utils.AppLogger
import java.util.Calendar
import java.util.concurrent.TimeUnit

/**
 * Puts the transcription mode into effect: the nightly sweep ([SWEEP]) in Automatic mode, a run right
 * after each call in After-each-call mode, and runs of what the user queued ([NOW]).
 */
object TranscriptionScheduler {
    const val SWEEP = "cv_transcription_sweep"
    const val NOW = "cv_transcription_now"
    private const val TAG = "CV:TranscriptionScheduler"

    /** Schedules (or cancels) the nightly sweep from the mode, time and charging settings. */
    fun apply(context: Context) {
        val prefs = AppPreferences(context)
        val work = WorkManager.getInstance(context)
        if (prefs.transcriptionMode != TranscriptionMode.AUTOMATIC) {
            work.cancelUniqueWork(SWEEP)
            return
        }
        val delayMs = delayUntil(prefs.transcriptionHour, prefs.transcriptionMinute, System.currentTimeMillis())
        val request = PeriodicWorkRequestBuilder<TranscriptionWorker>(1, TimeUnit.DAYS)
            .setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
            .setConstraints(constraints(prefs))
            .setInputData(workDataOf(TranscriptionWorker.KEY_SWEEP to true))
            .build()
        work.enqueueUniquePeriodicWork(SWEEP, ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE, request)
        AppLogger.i(TAG, "Nightly sweep at %02d:%02d, in %d min".format(prefs.transcriptionHour, prefs.transcriptionMinute, delayMs / 60_000))
    }

    /** Stops the transcription running now; the nightly schedule stays. */
    fun stopNow(context: Context) {
        val work = WorkManager.getInstance(context)
        work.cancelUniqueWork(NOW)
        work.cancelUniqueWork(SWEEP)
        apply(context)
    }

    /** Transcribes the call just recorded as [displayName] when the mode says so. */
    fun transcribeAfterCallIfEnabled(context: Context, displayName: String) {
        val prefs = AppPreferences(context)
        if (prefs.transcriptionMode != TranscriptionMode.AFTER_EACH_CALL) return
        enqueueNow(context, listOf(displayName), constraints(prefs))
    }

    /** Transcribes the queued recordings now, as the user asked. */
    fun transcribeQueued(context: Context) = enqueueNow(context, emptyList(), Constraints.NONE)

    private fun enqueueNow(context: Context, names: List<String>, constraints: Constraints) {
        val request = OneTimeWorkRequestBuilder<TranscriptionWorker>()
            .setConstraints(constraints)
            .setInputData(workDataOf(TranscriptionWorker.KEY_NAMES to names.toTypedArray()))
            .build()
        WorkManager.getInstance(context).enqueueUniqueWork(NOW, ExistingWorkPolicy.APPEND_OR_REPLACE, request)
    }

    private fun constraints(prefs: AppPreferences) =
        Constraints.Builder().setRequiresCharging(prefs.transcriptionRequiresCharging).build()

    /** Milliseconds from [nowMs] to the next [hour]:[minute] on the phone's clock. */
    private fun delayUntil(hour: Int, minute: Int, nowMs: Long): Long {
        val next = Calendar.getInstance().apply {
            timeInMillis = nowMs
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            if (timeInMillis <= nowMs) add(Calendar.DAY_OF_YEAR, 1)
        }
        return next.timeInMillis - nowMs
    }
}
