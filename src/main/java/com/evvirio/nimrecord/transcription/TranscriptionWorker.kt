package com.evvirio.nimrecord.transcription

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.evvirio.nimrecord.R
import com.evvirio.nimrecord.data.AppPreferences
import com.evvirio.nimrecord.data.recordings.RecordingsRepository
import com.evvirio.nimrecord.data.transcripts.TranscriptRepository
import com.evvirio.nimrecord.data.transcripts.db.TranscriptState
import com.evvirio.nimrecord.transcription.model.TranscriptionModel
import com.evvirio.nimrecord.utils.AppLogger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Transcribes, in the foreground, the recordings named in its input plus the queued ones; a sweep
 * ([KEY_SWEEP]) also takes recordings that have no transcript yet, up to the batch limit. Publishes
 * `completed`/`total`/`current`/`percent` as it goes; a stop aborts whisper.
 */
class TranscriptionWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    private var recordings: Map<String, RecordingsRepository.RecordingItem> = emptyMap()

    override suspend fun getForegroundInfo(): ForegroundInfo =
        HeavyWorkNotification.forWork(applicationContext, R.string.heavy_work_transcribing)

    override suspend fun doWork(): Result {
        val prefs = AppPreferences(applicationContext)
        recordings = RecordingsRepository.listRecordings(applicationContext).associateBy { it.displayName }
        val names = candidates(prefs)
        if (names.isEmpty()) return Result.success()
        runCatching { setForeground(getForegroundInfo()) }
            .onFailure { AppLogger.w(TAG, "Could not run in the foreground: ${it.message}") }
        TranscriptNotifier.startRun()
        val model = TranscriptionModel.fromId(prefs.transcriptionModelId) ?: TranscriptionModel.DEFAULT
        val tracker = TranscriptionProgressTracker()
        val completed = Ref.IntRef()
        val total = Ref.IntRef()
        val current = Ref.ObjectRef<String>().apply { element = "" }
        // Outside the worker's own scope, so that it still sees the stop and aborts whisper.
        val watcher = CoroutineScope(Dispatchers.Default).launch {
            abortWatcher(this@TranscriptionWorker, tracker, completed, total, current)
        }
        try {
            val outcome = TranscriptionRunner(applicationContext).run(names) { done, count, name ->
                transcribed(done, count, name, completed, total, current, tracker, this, model, prefs)
            }
            AppLogger.i(TAG, "Run over ${names.size} recording(s): $outcome")
            return if (outcome == TranscriptionRunner.Outcome.NoModel) Result.failure() else Result.success()
        } finally {
            watcher.cancel()
        }
    }

    /** The input's names, then the queued ones, then (on a sweep) those never transcribed, up to the batch limit. */
    private suspend fun candidates(prefs: AppPreferences): List<String> {
        val entries = TranscriptRepository.entries(applicationContext)
        val names = LinkedHashSet(inputData.getStringArray(KEY_NAMES)?.toList().orEmpty())
        entries.filter { it.state == TranscriptState.QUEUED }.sortedBy { it.updatedAt }.mapTo(names) { it.displayName }
        if (inputData.getBoolean(KEY_SWEEP, false)) {
            val known = entries.mapTo(HashSet()) { it.displayName }
            recordings.values.filter { it.displayName !in known }.sortedBy { it.lastModified }.mapTo(names) { it.displayName }
            val limit = prefs.transcriptionBatchLimit
            if (limit > 0) return names.take(limit)
        }
        return names.toList()
    }

    internal suspend fun publishProgress(completed: Ref.IntRef, total: Ref.IntRef, current: Ref.ObjectRef<String>, percent: Int) =
        setProgress(
            workDataOf(
                KEY_COMPLETED to completed.element,
                KEY_TOTAL to total.element,
                KEY_CURRENT to current.element,
                KEY_PERCENT to percent,
            ),
        )

    /** How long [displayName] should take with [model], from its length and the model's learned run cost. */
    fun estimatedMsFor(displayName: String, model: TranscriptionModel, prefs: AppPreferences): Long {
        val audioMs = recordings[displayName]?.uri?.let { runCatching { AudioDecoder.durationMs(applicationContext, it) }.getOrNull() } ?: 0L
        return TranscriptionEstimate.estimateMs(audioMs, prefs.getRunCost(model))
    }

    companion object {
        const val KEY_NAMES = "names"
        const val KEY_SWEEP = "sweep"
        const val KEY_COMPLETED = "completed"
        const val KEY_TOTAL = "total"
        const val KEY_CURRENT = "current"
        const val KEY_PERCENT = "percent"
        private const val TAG = "CV:TranscriptionWorker"
    }
}
