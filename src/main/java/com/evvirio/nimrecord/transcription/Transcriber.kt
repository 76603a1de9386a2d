/*
 * Declares a suspending contract that turns the audio at a Uri into timed transcript segments.
 */
package com.evvirio.nimrecord.transcription

import android.content.Context
import android.net.Uri
import com.evvirio.nimrecord.server.speakers.OfflineSpeakerLabeller

interface Transcriber {
    /**
     * Callers must invoke this from a coroutine, and may pass null for prompt.
     */
    suspend fun transcribe(
        context: Context,
        uri: Uri,
        modelPath: String,
        language: String,
        prompt: String?,
        speakers: OfflineSpeakerLabeller,
        settings: DecodeSettings
    ): List<TranscriptSegment>
}
