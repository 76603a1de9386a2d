/*
 * Records a newly transcribed file's counts and name in the caller's refs, restarts the progress
 * tracker with that file's estimated duration, then publishes progress. The tracker restart must
 * come before the percent is computed so timing starts at this file.
 */
package com.evvirio.nimrecord.transcription

import android.os.SystemClock

import com.evvirio.nimrecord.data.AppPreferences
import com.evvirio.nimrecord.transcription.model.TranscriptionModel

import kotlin.jvm.internal.Ref

/**
 * Called per transcribed file. Records the latest progress, restarts the
 * tracker with this file's estimated duration and publishes progress
 * starting from 0.
 */
internal suspend fun transcribed(
    completed: Int,
    total: Int,
    current: String,
    latestCompleted: Ref.IntRef,
    latestTotal: Ref.IntRef,
    latestCurrent: Ref.ObjectRef<String>,
    progress: TranscriptionProgressTracker,
    worker: TranscriptionWorker,
    model: TranscriptionModel,
    prefs: AppPreferences
) {
    latestCompleted.element = completed
    latestTotal.element = total
    latestCurrent.element = current
    // The estimate depends on the file name, model and preferences.
    val estimatedMs = worker.estimatedMsFor(current, model, prefs)
    progress.startRecording(current, estimatedMs, SystemClock.elapsedRealtime())
    // Native progress is passed as 0 because this file's transcription has just begun.
    worker.publishProgress(
        completed = latestCompleted,
        total = latestTotal,
        current = latestCurrent,
        percent = progress.percent(0, SystemClock.elapsedRealtime())
    )
}
