package com.evvirio.nimrecord.summary

import android.content.Context
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.evvirio.nimrecord.utils.AppLogger

/**
 * Queues summaries. They run one after another (the model is loaded once at a time); each
 * job carries its recording's name as a tag ([tagFor]) and its progress under [KEY_PERCENT].
 */
object SummaryScheduler {
    private const val TAG = "CV:SummaryScheduler"
    private const val WORK_NAME = "cv_summaries"
    private const val TAG_PREFIX = "summary:"

    const val KEY_DISPLAY_NAME = "displayName"
    const val KEY_COMPLETED = "completedChunks"
    const val KEY_TOTAL = "totalChunks"
    const val KEY_PERCENT = "percent"

    /** Queues the summary of [displayName]'s transcript. */
    fun enqueue(context: Context, displayName: String) {
        val request = OneTimeWorkRequestBuilder<SummaryWorker>()
            .setInputData(workDataOf(KEY_DISPLAY_NAME to displayName))
            .addTag(tagFor(displayName))
            .build()
        WorkManager.getInstance(context).enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.APPEND_OR_REPLACE, request)
        AppLogger.i(TAG, "Queued summary of $displayName")
    }

    /** The tag of [displayName]'s summary work. */
    fun tagFor(displayName: String): String = TAG_PREFIX + displayName

    /** The recording a work tag names, or null when it is not a summary tag. */
    fun displayNameOfTag(tag: String): String? = tag.takeIf { it.startsWith(TAG_PREFIX) }?.removePrefix(TAG_PREFIX)

    /** The percentage a summary work's progress shows, or null before its first publish. */
    fun percentOf(progress: Data): Int? = progress.getInt(KEY_PERCENT, -1).takeIf { it >= 0 }
}
