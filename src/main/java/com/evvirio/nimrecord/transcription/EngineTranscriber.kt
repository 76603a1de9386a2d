/*
 * Sends each transcription request straight to TranscriptionEngine, keeping no state of its own.
 */
package com.evvirio.nimrecord.transcription

import android.content.Context
import android.net.Uri

import com.evvirio.nimrecord.server.speakers.OfflineSpeakerLabeller

/** Bridges the [Transcriber] seam to the real [TranscriptionEngine]. */
internal object EngineTranscriber : Transcriber {
    /**
     * Arguments pass through unchanged, except that settings is moved ahead of speakers to fit the
     * engine's parameter order.
     */
    override suspend fun transcribe(
        context: Context,
        uri: Uri,
        modelPath: String,
        language: String,
        prompt: String?,
        speakers: OfflineSpeakerLabeller,
        settings: DecodeSettings,
    ) = TranscriptionEngine.transcribe(context, uri, modelPath, language, prompt, settings, speakers)
}
