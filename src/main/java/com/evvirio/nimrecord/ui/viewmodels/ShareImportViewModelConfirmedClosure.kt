/*
 * A suspend closure that queues transcription of an imported recording by calling
 * TranscriptRepository.retry with its display name and language, then logs an info line with the
 * name and kind.
 */
package com.evvirio.nimrecord.ui.viewmodels

import android.app.Application

import com.evvirio.nimrecord.data.recordings.ImportedRecording
import com.evvirio.nimrecord.data.transcripts.TranscriptRepository
import com.evvirio.nimrecord.utils.AppLogger

import kotlinx.coroutines.CoroutineScope

/**
 * Hands the imported recording to [TranscriptRepository.retry] and logs it as queued.
 */
internal class ShareImportViewModelConfirmedClosure(
    private val context: Application,
    private val displayName: String,
    private val language: String,
    private val kind: ImportedRecording.Kind,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        TranscriptRepository.retry(context, displayName, language)
        // This line runs only after retry returns, so nothing is logged if retry throws.
        AppLogger.i("CV:ShareImport", "Queued '$displayName' ($kind)")
    }
}
