package com.evvirio.nimrecord.services.recording

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import com.evvirio.nimrecord.data.AppPreferences
import com.evvirio.nimrecord.data.health.CallOutcome
import com.evvirio.nimrecord.data.health.CallOutcomes
import com.evvirio.nimrecord.data.health.SetupFingerprint
import com.evvirio.nimrecord.data.health.SetupHealthStore
import com.evvirio.nimrecord.data.health.record
import com.evvirio.nimrecord.data.recordings.RecordingCatalog
import com.evvirio.nimrecord.data.recordings.RecordingsRepository
import com.evvirio.nimrecord.data.transcripts.FlagRepository
import com.evvirio.nimrecord.data.transcripts.SpeakerTurnsRepository
import com.evvirio.nimrecord.data.waveform.RecordingExtrasRepository
import com.evvirio.nimrecord.evvirio.EvvirioSync
import com.evvirio.nimrecord.system.interop.MetadataSidecar
import com.evvirio.nimrecord.system.storage.MinDurationPolicy
import com.evvirio.nimrecord.system.storage.SafHelper
import com.evvirio.nimrecord.system.storage.StorageRouter
import com.evvirio.nimrecord.transcription.AudioDecoder
import com.evvirio.nimrecord.transcription.TranscriptionScheduler
import com.evvirio.nimrecord.utils.AppLogger
import kotlinx.coroutines.CoroutineScope

/**
 * Catalogues the finished carrier-call recording [name] as the VoIP path does: under the minimum
 * duration it is deleted; otherwise it is catalogued, queued for Evvirio, given its flags, speaker
 * turns and sidecar, handed to transcription, given its waveform, recorded in the setup health
 * (VOICE_CALL carries the far side, so it was heard) and routed to storage as [mime]. No-throw.
 */
internal class CallRecordingServiceOnCallEndedClosure(
    private val context: Context,
    private val safUri: Uri,
    private val name: String,
    private val mime: String,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val fileLength = SafHelper.fileSize(context, safUri)
            val minDuration = AppPreferences(context).minDurationSeconds
            if (minDuration > 0) {
                val durationMs = AudioDecoder.durationMs(context, safUri)
                if (MinDurationPolicy.shouldDiscard(durationMs, minDuration)) {
                    AppLogger.i(TAG, "Discarding '$name': ${durationMs}ms is under the ${minDuration}s minimum.")
                    SafHelper.deleteDocument(DocumentFile.fromSingleUri(context, safUri), "the too-short call recording '$name'")
                    return
                }
            }
            RecordingCatalog.recordLocal(context, name, safUri, fileLength, System.currentTimeMillis())
            runCatching { EvvirioSync.enqueue(context, name, safUri) }
                .onFailure { AppLogger.w(TAG, "Evvirio upload could not be queued; local recording is safe") }
            FlagRepository.save(context, name, PendingFlags.drain())
            runCatching { SpeakerTurnsRepository.collectAfterCall(context, name, false) }
                .onFailure { AppLogger.w(TAG, "Could not collect speaker turns: ${it.message}") }
            val parsed = RecordingsRepository.parseName(name)
            val timestampMillis = parsed.startedAtMillis ?: System.currentTimeMillis()
            MetadataSidecar.writeIfEnabled(
                context, AppPreferences(context).recordingFolderUri, name, timestampMillis,
                callType = null, duration = null,
                number = parsed.number, name = parsed.contactName, flagTag = null,
                fileFormatVersion = "A",
            )
            TranscriptionScheduler.transcribeAfterCallIfEnabled(context, name)
            RecordingExtrasRepository.precomputeWaveform(context, name, safUri)
            if (fileLength >= 0) runCatching {
                val outcome = CallOutcomes.of(fileLength, priorCaptureDroppedFrames = false, earSpeakerDeliveredAudio = true)
                record(SetupHealthStore(context), outcome, System.currentTimeMillis(), name, SetupFingerprint.of(AppPreferences(context)))
                if (outcome is CallOutcome.Verified) RecordingNotificationHelper(context).showRecordingEnded()
            }.onFailure { AppLogger.w(TAG, "Could not record setup health for '$name': ${it.message}") }
            AppLogger.i(TAG, "Call recording catalogued: $name ($fileLength bytes)")
            StorageRouter.route(context, safUri, name, mime)
            StorageRouter.routeSidecar(context, name, MetadataSidecar.sidecarNameFor(name), "application/json")
        } catch (e: Throwable) {
            AppLogger.e(TAG, "Cataloguing the call recording failed: ${e.message}", e)
        }
    }

    private companion object {
        const val TAG = "CV:CallRecording"
    }
}
