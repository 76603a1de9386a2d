/*
 * Runs as a suspend callback: it finds the first library item whose display name matches, reads
 * that item's audio length on the IO dispatcher, and then sets one of the two UI states it holds.
 * It sets either the too-long minutes or the confirmation triple of name, optional time estimate
 * and language, and leaves the other state unchanged.
 */
package com.evvirio.nimrecord.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.evvirio.nimrecord.data.AppPreferences
import com.evvirio.nimrecord.data.recordings.RecordingsRepository
import com.evvirio.nimrecord.transcription.AudioDecoder
import com.evvirio.nimrecord.transcription.TranscriptionEstimate
import com.evvirio.nimrecord.transcription.TranscriptionLengthLimit
import com.evvirio.nimrecord.transcription.model.TranscriptionModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Checks the recording's length, then either reports it as too long or asks to confirm the transcription. */
internal class HomeScreenHomeScreenContinueTranscriptionClosure1x1x1(
    private val prefs: AppPreferences,
    private val model: TranscriptionModel,
    private val displayName: String,
    private val language: String,
    private val libraryRecordings: List<RecordingsRepository.RecordingItem>,
    private val context: Context,
    private val tooLongMinutes: MutableState<Int?>,
    private val confirmTranscribe: MutableState<Triple<String, Long?, String>?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val audioMs = withContext(Dispatchers.IO) {
            // If no item matches, or the matching item's uri is null, the length falls back to 0.
            libraryRecordings.find { it.displayName == displayName }
                ?.uri?.let { AudioDecoder.durationMs(context, it) } ?: 0L
        }
        if (TranscriptionLengthLimit.isTooLong(audioMs)) {
            // Whole minutes, truncated: 150000 ms gives 2.
            tooLongMinutes.value = (audioMs / 60_000L).toInt()
        } else {
            // A length of 0 gives a null estimate instead of an estimate computed from 0 ms.
            val estMs = if (audioMs > 0L) TranscriptionEstimate.estimateMs(audioMs, prefs.getRunCost(model)) else null
            confirmTranscribe.value = Triple(displayName, estMs, language)
        }
    }
}
