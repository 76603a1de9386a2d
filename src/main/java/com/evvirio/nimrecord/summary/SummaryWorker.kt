package com.evvirio.nimrecord.summary

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.evvirio.nimrecord.R
import com.evvirio.nimrecord.data.AppPreferences
import com.evvirio.nimrecord.data.transcripts.db.CallSummaryEntry
import com.evvirio.nimrecord.data.transcripts.db.TranscriptDatabase
import com.evvirio.nimrecord.transcription.HeavyWorkNotification
import com.evvirio.nimrecord.transcription.model.ModelRepository
import com.evvirio.nimrecord.utils.AppLogger
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val TAG = "CV:SummaryWorker"

/**
 * Summarises one recording's transcript with the summary model, in the language
 * [SummaryLanguage.resolve] picks, and stores the document as its [CallSummaryEntry].
 * Runs in the foreground under [HeavyWorkNotification]; [SummaryTicker] publishes the progress.
 */
class SummaryWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun getForegroundInfo(): ForegroundInfo =
        HeavyWorkNotification.forWork(applicationContext, R.string.heavy_work_summarising)

    override suspend fun doWork(): Result {
        val context = applicationContext
        val displayName = inputData.getString(SummaryScheduler.KEY_DISPLAY_NAME) ?: return Result.failure()
        val model = SummaryModel.DEFAULT
        SummaryQueue.blockerFor(context, displayName, ModelRepository.isInstalled(context, model))?.let {
            AppLogger.w(TAG, "Not summarising $displayName: $it")
            return Result.failure()
        }
        val database = TranscriptDatabase.get(context)
        val transcript = database.transcriptDao().observe(displayName).first() ?: return Result.failure()
        val text = transcript.segments.sortedBy { it.startMs }.joinToString("\n") { it.text.trim() }
        val preferences = AppPreferences(context)
        val language = SummaryLanguage.resolve(
            chosen = preferences.summaryLanguage,
            transcriptionSetting = preferences.transcriptionLanguage.spoken(),
            transcriptLanguage = transcript.transcript.language.spoken(),
            transcriptText = text,
            deviceLanguage = Locale.getDefault().language,
        )
        runCatching { setForeground(getForegroundInfo()) }.onFailure {
            AppLogger.w(TAG, "Could not summarise in the foreground: ${it.message}")
        }

        val shownPercent = Ref.IntRef()
        val completedChunks = Ref.IntRef()
        val totalChunks = Ref.IntRef()
        val ticker = SummaryTicker(this, shownPercent, completedChunks, totalChunks, System.currentTimeMillis(), displayName)
        // Not a child of this work: once the work is stopped it must still see that and abort the model.
        val ticking = CoroutineScope(Dispatchers.Default).launch { ticker.tick(this) }
        val document = try {
            withContext(Dispatchers.Default) {
                SummaryEngine.summarise(ModelRepository.pathFor(context, model)!!, text, language) { completed, total ->
                    totalChunks.element = total
                    completedChunks.element = completed
                }
            }
        } catch (error: Exception) {
            AppLogger.w(TAG, "Summary of $displayName failed: ${error.message}")
            null
        } finally {
            ticking.cancel()
        }
        if (document == null || isStopped) return Result.failure()
        val summary = SummaryDocument.parse(document) ?: return Result.failure()
        database.summaryDao().upsert(CallSummaryEntry(displayName, document, model.id, System.currentTimeMillis(), summary.searchText))
        AppLogger.i(TAG, "Summarised $displayName in $language")
        return Result.success()
    }

    /** A language code, or null for "auto" (the spoken language is detected). */
    private fun String?.spoken(): String? = this?.takeIf { it != AppPreferences.DefaultsValue.TRANSCRIPTION_LANGUAGE }
}

/** Publishes [percent] and the passes done as the work's progress, which the card and the summaries page show. */
internal suspend fun publish(
    worker: SummaryWorker,
    displayName: String,
    completedChunks: Ref.IntRef,
    totalChunks: Ref.IntRef,
    percent: Int,
) {
    worker.setProgress(
        workDataOf(
            SummaryScheduler.KEY_DISPLAY_NAME to displayName,
            SummaryScheduler.KEY_COMPLETED to completedChunks.element,
            SummaryScheduler.KEY_TOTAL to totalChunks.element,
            SummaryScheduler.KEY_PERCENT to percent,
        ),
    )
}
