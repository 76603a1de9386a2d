package com.evvirio.nimrecord.transcription

import android.content.Context
import android.net.Uri
import com.evvirio.nimrecord.server.speakers.OfflineSpeakerLabeller
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** On-device whisper transcription through [WhisperNative]; one run at a time, process-wide. */
object TranscriptionEngine {
    /** Set by [requestAbort]; the running transcription skips what is left. */
    val abortRequested = AtomicBoolean(false)

    @Volatile
    var isRunning: Boolean = false

    /** Planned passes of the running transcription and the one in progress. */
    @Volatile
    var chunkCount: Int = 0

    @Volatile
    var chunkIndex: Int = 0

    /** Model load and setup time of the last run, for the run-cost estimate. */
    var lastSetupMs: Long = 0L
    var lastThreadCount: Int = 0

    /** True while whisper itself runs (not decoding). */
    @Volatile
    var whisperActive: Boolean = false

    /** Whisper threads: the big cores, leaving one for the phone. */
    fun preferredThreadCount(): Int = (Runtime.getRuntime().availableProcessors() - 1).coerceIn(1, 4)

    /** Transcribes [uri] with the model at [modelPath]; segments are on the recording's clock. */
    suspend fun transcribe(
        context: Context,
        uri: Uri,
        modelPath: String,
        language: String?,
        prompt: String?,
        settings: DecodeSettings,
        speakers: OfflineSpeakerLabeller?,
    ): List<TranscriptSegment> =
        withContext(Dispatchers.Default, TranscriptionEngineTranscribeClosure2(modelPath, context, settings, language, uri, speakers, prompt))

    /**
     * The segments whisper left in [ptr], each with its words as [TranscriptSegment.parts]; with [vad],
     * boundaries are moved onto the edges of the speech stretches the VAD found.
     */
    internal fun readSegments(ptr: Long, vad: Boolean): List<TranscriptSegment> {
        val segments = (0 until WhisperNative.segmentCount(ptr)).map { i ->
            TranscriptSegment(
                WhisperNative.segmentStartMs(ptr, i),
                WhisperNative.segmentEndMs(ptr, i),
                WhisperNative.segmentText(ptr, i).trim(),
                parseWords(WhisperNative.segmentWords(ptr, i)),
            )
        }.filter { it.text.isNotEmpty() }
        if (!vad) return segments
        val speech = (0 until WhisperNative.vadSegmentCount(ptr)).map { i ->
            SpeechGapSnap.Speech(WhisperNative.vadSegmentStartMs(ptr, i), WhisperNative.vadSegmentEndMs(ptr, i))
        }
        return SpeechGapSnap.apply(segments, speech)
    }

    /** Words come as `startMs<TAB>endMs<TAB>text` lines. */
    private fun parseWords(words: String): List<TranscriptSegment> = words.lineSequence().mapNotNull { line ->
        val parts = line.split('\t', limit = 3)
        if (parts.size < 3) return@mapNotNull null
        val start = parts[0].toLongOrNull() ?: return@mapNotNull null
        val end = parts[1].toLongOrNull() ?: return@mapNotNull null
        TranscriptSegment(start, end, parts[2])
    }.toList()

    fun requestAbort() {
        abortRequested.set(true)
        WhisperNative.requestAbort()
    }

    /** Progress over the whole recording: finished passes plus whisper's progress in this one. */
    fun progressPercent(): Int {
        val passes = chunkCount.coerceAtLeast(1)
        val native = if (whisperActive) WhisperNative.progressPercent().coerceIn(0, 100) else 0
        return ((chunkIndex.coerceIn(0, passes - 1) * 100 + native) / passes).coerceIn(0, 100)
    }
}
