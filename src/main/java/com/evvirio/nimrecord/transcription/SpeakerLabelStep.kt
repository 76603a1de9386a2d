package com.evvirio.nimrecord.transcription

import com.evvirio.nimrecord.data.transcripts.SpeakerTurnsRepository
import com.evvirio.nimrecord.server.speakers.OfflineSpeakerLabeller
import com.evvirio.nimrecord.utils.AppLogger

import kotlinx.coroutines.CoroutineScope

/**
 * Finishes the offline diarizer and stores the speaker turns locally. Never throws:
 * a diarization error is logged and returned as a failed [Result].
 */
internal class SpeakerLabelStep(
    private val speakers: OfflineSpeakerLabeller,
    private val runner: TranscriptionRunner,
    private val displayName: String,
) : suspend (CoroutineScope) -> Result<Boolean> {

    /**
     * runCatching also catches CancellationException, so cancellation becomes a failed Result here
     * instead of propagating.
     */
    override suspend fun invoke(scope: CoroutineScope): Result<Boolean> = runCatching {
        val turns = speakers.finish()
        val separation = speakers.separation()
        val turnCount = turns.size
        AppLogger.i(
            "CV:TranscriptionRunner",
            "Speaker channels read as $separation; $turnCount turn(s)",
        )
        val stored = SpeakerTurnsRepository.storeFromRecording(
            runner.context, displayName, turns,
        )
        // The repository's Boolean is returned unchanged; an empty turn list still reaches the
        // store.
        stored
    }.onFailure { throwable ->
        AppLogger.w("CV:TranscriptionRunner", "Speaker labels skipped: ${throwable.message}")
    }
}
