package com.evvirio.nimrecord.transcription

import android.content.Context
import android.os.SystemClock
import com.evvirio.nimrecord.data.AppPreferences
import com.evvirio.nimrecord.data.recordings.RecordingsRepository
import com.evvirio.nimrecord.data.transcripts.TranscriptRepository
import com.evvirio.nimrecord.data.transcripts.db.TranscriptState
import com.evvirio.nimrecord.server.speakers.OfflineSpeakerLabeller
import com.evvirio.nimrecord.system.interop.TranscriptSidecar
import com.evvirio.nimrecord.transcription.model.ModelRepository
import com.evvirio.nimrecord.transcription.model.TranscriptionModel
import com.evvirio.nimrecord.utils.AppLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Transcribes recordings one after another: each is looked up in the library, checked for length,
 * transcribed by [transcriber], and its transcript, speaker turns and sidecar stored; the user is told.
 */
class TranscriptionRunner(
    internal val context: Context,
    private val transcriber: Transcriber = EngineTranscriber,
    private val announce: suspend (String, TranscriptNotice.Outcome) -> Unit = TranscriptAnnouncer(context),
) {
    private val prefs = AppPreferences(context)

    /** How a batch ended. */
    enum class Outcome { Finished, Stopped, NoModel }

    /**
     * Transcribes [displayNames] in order, calling [onFile] (done so far, total, name) as each starts.
     * A stop (the engine aborted, or the coroutine cancelled) puts the recording back in the queue.
     */
    suspend fun run(displayNames: List<String>, onFile: suspend (Int, Int, String) -> Unit): Outcome {
        val model = TranscriptionModel.fromId(prefs.transcriptionModelId) ?: TranscriptionModel.DEFAULT
        val modelPath = ModelRepository.pathFor(context, model)?.absolutePath
        if (modelPath == null) {
            AppLogger.w(TAG, "Model ${model.id} is not installed; ${displayNames.size} recording(s) wait")
            return Outcome.NoModel
        }
        val recordings = RecordingsRepository.listRecordings(context).associateBy { it.displayName }
        for ((index, name) in displayNames.withIndex()) {
            onFile(index, displayNames.size, name)
            val language = TranscriptRepository.find(context, name)?.language ?: prefs.transcriptionLanguage
                ?: AppPreferences.DefaultsValue.TRANSCRIPTION_LANGUAGE
            if (!transcribeOne(name, recordings[name], model, modelPath, language)) return Outcome.Stopped
        }
        return Outcome.Finished
    }

    /** False when the run was stopped. */
    private suspend fun transcribeOne(
        name: String,
        recording: RecordingsRepository.RecordingItem?,
        model: TranscriptionModel,
        modelPath: String,
        language: String,
    ): Boolean {
        if (recording == null) return fail(name, model, language, "recording-missing")
        val audioMs = withContext(Dispatchers.IO) { AudioDecoder.durationMs(context, recording.uri) }
        if (TranscriptionLengthLimit.isTooLong(audioMs)) return fail(name, model, language, "too-long")
        TranscriptRepository.setState(context, name, TranscriptState.RUNNING, model.id, language)
        TranscriptionInFlight.claim(name)
        try {
            val speakers = OfflineSpeakerLabeller()
            val started = SystemClock.elapsedRealtime()
            val segments = transcriber.transcribe(context, recording.uri, modelPath, language, null, speakers, DecodeSettings.DEFAULT)
            if (TranscriptionEngine.abortRequested.get()) {
                AppLogger.i(TAG, "Stopped during '$name'; it stays queued")
                withContext(NonCancellable) { TranscriptRepository.setState(context, name, TranscriptState.QUEUED, model.id, language) }
                return false
            }
            learnRunCost(model, audioMs, SystemClock.elapsedRealtime() - started)
            TranscriptRepository.store(context, name, model.id, language, segments)
            withContext(Dispatchers.IO, SpeakerLabelStep(speakers, this, name))
            withContext(Dispatchers.IO) { TranscriptSidecar.writeIfEnabled(context, prefs.recordingFolderUri, name, segments) }
            AppLogger.i(TAG, "Transcribed '$name': ${segments.size} segment(s)")
            announce(name, TranscriptNotice.Outcome.Stored)
            return true
        } catch (e: Exception) {
            if (e is kotlinx.coroutines.CancellationException) {
                withContext(NonCancellable) { TranscriptRepository.setState(context, name, TranscriptState.QUEUED, model.id, language) }
                throw e
            }
            AppLogger.e(TAG, "Transcription of '$name' failed", e)
            return fail(name, model, language, e.message ?: e.javaClass.simpleName)
        } finally {
            TranscriptionInFlight.release(name)
        }
    }

    private suspend fun fail(name: String, model: TranscriptionModel, language: String, error: String): Boolean {
        TranscriptRepository.setState(context, name, TranscriptState.FAILED, model.id, language, error)
        announce(name, TranscriptNotice.Outcome.Failed)
        return true
    }

    /** Folds this run's load time and speed into the model's stored run cost. */
    private fun learnRunCost(model: TranscriptionModel, audioMs: Long, workMs: Long) {
        val stored = prefs.getRunCost(model)
        val setupMs = TranscriptionEngine.lastSetupMs
        prefs.setRunCost(
            model,
            TranscriptionEstimate.RunCost(
                TranscriptionEstimate.blendLoadMs(stored.loadMs, setupMs, stored.loadMs),
                TranscriptionEstimate.blend(stored.rtf, TranscriptionEstimate.measure(audioMs, workMs - setupMs), stored.rtf),
            ),
        )
    }

    private companion object {
        const val TAG = "CV:TranscriptionRunner"
    }
}
