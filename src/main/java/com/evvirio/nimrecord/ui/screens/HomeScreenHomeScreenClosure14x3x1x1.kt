/*
 * Holds a context, a display name and a note text, and on invocation passes all three to
 * RecordingExtrasRepository.saveNote; the scope argument goes unused.
 */
package com.evvirio.nimrecord.ui.screens

import android.content.Context
import com.evvirio.nimrecord.data.waveform.RecordingExtrasRepository
import kotlinx.coroutines.CoroutineScope

internal class HomeScreenHomeScreenClosure14x3x1x1(
    private val context: Context,
    private val displayName: String,
    private val text: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        RecordingExtrasRepository.saveNote(context, displayName, text)
    }
}
