package com.evvirio.nimrecord.transcription

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import com.evvirio.nimrecord.server.speakers.OfflineSpeakerLabeller
import com.evvirio.nimrecord.utils.AppLogger
import kotlinx.coroutines.CoroutineScope

/**
 * Transcribe [uri] with the model at [modelPath], returning segments shifted to recording time.
 * When [speakers] is supplied, it is fed the decoded audio as it comes off the decoder.
 * [language] == null means auto-detect.
 *
 * Recordings longer than one pass are decoded and transcribed one planned range at a time,
 * with [TranscriptionEngine.chunkIndex] tracking progress. A short recording decodes in full.
 */
internal class TranscriptionEngineTranscribeClosure2(
    private val modelPath: String,
    private val context: Context,
    private val settings: DecodeSettings,
    private val language: String?,
    private val uri: Uri,
    private val speakers: OfflineSpeakerLabeller?,
    private val prompt: String?,
) : suspend (CoroutineScope) -> List<TranscriptSegment> {
    override suspend fun invoke(scope: CoroutineScope): List<TranscriptSegment> {
        // Cleared at the start so an abort left over from an earlier run does not skip every pass
        // of this one.
        TranscriptionEngine.abortRequested.set(false)
        TranscriptionEngine.isRunning = true
        try {
            return transcribe(scope)
        } finally {
            // Runs on success, failure and cancellation alike, so the progress fields always read
            // idle once this returns.
            TranscriptionEngine.isRunning = false
            TranscriptionEngine.chunkCount = 0
            TranscriptionEngine.chunkIndex = 0
        }
    }

    private fun transcribe(scope: CoroutineScope): List<TranscriptSegment> {
        // A duration that cannot be read counts as 0 ms rather than failing the run.
        val durationMs = runCatching { AudioDecoder.durationMs(context, uri) }.getOrDefault(0L)
        val plan = ChunkPlan.plan(durationMs)
        TranscriptionEngine.chunkCount = plan.size
        TranscriptionEngine.chunkIndex = 0
        if (plan.size > 1) {
            AppLogger.i(
                "CV:Transcribe",
                "Transcribing ${durationMs / 1000}s in ${plan.size} passes of up to 300s"
            )
        }

        // Zeroed before the model loads, so a failed load does not leave the previous run's setup
        // time behind.
        TranscriptionEngine.lastSetupMs = 0L
        val setupStart = SystemClock.elapsedRealtime()
        val libDir = context.applicationInfo.nativeLibraryDir
        val ptr = WhisperNative.initContext(modelPath, libDir)
        // A zero handle means the load failed. This throws before the try block, so freeContext is
        // never called with 0.
        if (ptr == 0L) error("Could not load whisper model at $modelPath")

        val all = mutableListOf<TranscriptSegment>()
        val speakerSink = speakers?.let { diarizer ->
            { audio: ShortArray, frames: Int, channels: Int, rate: Int, startMs: Long ->
                // A failure in speaker labelling only skips this chunk's labels; the
                // transcription goes on.
                runCatching { diarizer.accept(audio, frames, channels, rate, startMs) }
                    .onFailure { AppLogger.w("CV:Transcribe", "speaker labelling skipped this chunk: ${it.message}") }
                // Makes the lambda return Unit rather than the Result from runCatching.
                Unit
            }
        }
        try {
            val threads = TranscriptionEngine.preferredThreadCount()
            TranscriptionEngine.lastThreadCount = threads
            val vadPath = if (settings.useVad) VadModel.ensureExtracted(context) else null
            TranscriptionEngine.lastSetupMs = SystemClock.elapsedRealtime() - setupStart

            AppLogger.i(
                "CV:Transcribe",
                "Transcribing with $threads threads, lang=${language ?: "auto"}, $settings (setup took ${TranscriptionEngine.lastSetupMs} ms)"
            )
            for ((i, chunk) in plan.withIndex()) {
                TranscriptionEngine.chunkIndex = i
                // Once aborted, every remaining pass is skipped.
                if (TranscriptionEngine.abortRequested.get()) continue

                // A single-pass recording decodes in full; a longer one decodes only its
                // planned range.
                val single = plan.size == 1
                val decodeFrom = if (single) 0L else chunk.decodeFromMs
                // An end of 0 or less means the range has no planned end, so decoding runs to the
                // end of the file.
                val decodeTo = if (single) Long.MAX_VALUE else chunk.endMs.takeIf { it > 0L } ?: Long.MAX_VALUE
                val range = AudioDecoder.decodeRange(
                    context, uri, decodeFrom, decodeTo,
                    speakerSink,
                    { TranscriptionEngine.abortRequested.get() }
                )
                if (!single) {
                    AppLogger.i(
                        "CV:Transcribe",
                        "Pass ${i + 1}/${plan.size}: asked ${chunk.decodeFromMs} ms, decoded from ${range.startMs} ms (drift ${range.startMs - chunk.decodeFromMs} ms), ${range.audio.size / 16000}s of audio"
                    )
                }
                if (range.audio.isEmpty()) {
                    AppLogger.w("CV:Transcribe", "Pass ${i + 1}/${plan.size} decoded no audio")
                    continue
                }

                TranscriptionEngine.whisperActive = true
                // The flag is cleared in finally, so it never stays set after the native call
                // throws.
                try {
                    WhisperNative.transcribe(
                        ptr, range.audio, threads, language, prompt, vadPath,
                        settings.beamSize, settings.maxTextCtx
                    )
                } finally {
                    TranscriptionEngine.whisperActive = false
                }
                if (vadPath != null) {
                    AppLogger.i(
                        "CV:Transcribe",
                        "VAD kept ${WhisperNative.vadSegmentCount(ptr)} speech stretches"
                    )
                }
                // Tells readSegments whether VAD trimmed the audio.
                val segments = TranscriptionEngine.readSegments(ptr, vadPath != null)
                // Segment times are relative to what was actually decoded: use the REAL pass
                // start returned by decodeRange, not the asked-for chunk.decodeFromMs, so every
                // timestamp stays locked to real time.
                all += ChunkPlan.stitch(segments, chunk.copy(range.startMs))
            }
            AppLogger.i(
                "CV:Transcribe",
                "Produced ${all.size} segments across ${plan.size} pass(es)"
            )
        } finally {
            // Frees the native context on every path after a successful load, including aborts and
            // exceptions.
            WhisperNative.freeContext(ptr)
        }
        return all
    }
}
