/*
 * Holds a Context and, when invoked as a suspend function of a CoroutineScope, passes that Context
 * to TranscriptionScheduler.stopNow to stop the transcription work.
 */
package com.evvirio.nimrecord.ui.common

import android.content.Context
import com.evvirio.nimrecord.transcription.TranscriptionScheduler
import kotlinx.coroutines.CoroutineScope

/** Stops the background transcription work via [TranscriptionScheduler.stopNow]. */
internal class TranscribingPillTranscribingSheetClosure1x2x1x1x1(
    private val context: Context,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        TranscriptionScheduler.stopNow(context)
    }
}
