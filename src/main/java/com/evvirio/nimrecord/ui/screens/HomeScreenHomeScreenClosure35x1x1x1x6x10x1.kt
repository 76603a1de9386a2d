/*
 * Click callback that starts transcription for one recording by passing its display name to the
 * injected startTranscription function.
 */
package com.evvirio.nimrecord.ui.screens

import com.evvirio.nimrecord.data.recordings.RecordingsRepository

internal class HomeScreenHomeScreenClosure35x1x1x1x6x10x1(
    private val startTranscription: (String) -> Unit,
    private val item: RecordingsRepository.RecordingItem
) : () -> Unit {
    override fun invoke() {
        startTranscription(item.displayName)
    }
}
