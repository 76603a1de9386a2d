/*
 * Holds a context, a recording name and a language, and when invoked as a suspend callback passes
 * all three to the transcript repository's retry.
 */
package com.evvirio.nimrecord.ui.screens

import android.content.Context
import com.evvirio.nimrecord.data.transcripts.TranscriptRepository
import kotlinx.coroutines.CoroutineScope

/** Retries the transcription of a recording in the given language. */
internal class HomeScreenHomeScreenEnqueueTranscriptionClosure1x1x1(
    private val context: Context,
    private val displayName: String,
    private val language: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Suspends until the retry call returns.
        TranscriptRepository.retry(context, displayName, language)
    }
}
