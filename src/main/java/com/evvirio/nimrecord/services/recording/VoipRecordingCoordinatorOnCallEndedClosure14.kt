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

private const val TAG = "CV:VoipRec"

/**
 * Catalogues the finished VoIP recording [name]: a recording under the configured minimum duration is
 * deleted, otherwise it is added to the recording catalogue, queued for the Evvirio upload, given its
 * pending flags, speaker turns and metadata sidecar, handed to transcription, given a precomputed
 * waveform, recorded in the setup health and routed to storage. No-throw: any failure is logged.
 *
 * @param safUri The finished file.
 * @param farHeard Whether the far side was heard; passed to [CallOutcomes.of].
 */
internal class VoipRecordingCoordinatorOnCallEndedClosure14(
    private val context: Context,
    private val safUri: Uri,
    private val name: String,
    private val farHeard: Boolean,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // A negative size means unknown. It is still catalogued and logged as is, and only the
            // setup-health write below checks for it.
            val fileLength = SafHelper.fileSize(context, safUri)

            // A recording shorter than the configured minimum is deleted instead of catalogued.
            val minDuration = AppPreferences(context).minDurationSeconds
            // A minimum of zero or less turns the check off, so the duration is never decoded.
            if (minDuration > 0) {
                val durationMs = AudioDecoder.durationMs(context, safUri)
                if (MinDurationPolicy.shouldDiscard(durationMs, minDuration)) {
                    AppLogger.i(
                        TAG,
                        "Discarding VoIP '$name': ${durationMs}ms is under the ${minDuration}s minimum.",
                    )
                    SafHelper.deleteDocument(
                        DocumentFile.fromSingleUri(context, safUri),
                        "the too-short VoIP recording '$name'",
                    )
                    // Returning here skips every later step, so a discarded file gets no catalogue
                    // entry, upload, sidecar or routing.
                    return
                }
            }

            // The catalogue time is when cataloguing runs, not the call start that the sidecar
            // uses.
            RecordingCatalog.recordLocal(
                context,
                name,
                safUri,
                fileLength,
                System.currentTimeMillis(),
            )

            // A failed enqueue is only logged; the local recording stays.
            runCatching { EvvirioSync.enqueue(context, name, safUri) }
                .onFailure {
                    AppLogger.w(TAG, "Evvirio upload could not be queued; local recording is safe")
                }

            // Save the flags tagged during the call under this recording's name, draining the pending list.
            FlagRepository.save(context, name, PendingFlags.drain())
            // Unlike the flag save above, which throws to the outer catch, a failure to collect
            // speaker turns is only logged and the rest still runs.
            runCatching { SpeakerTurnsRepository.collectAfterCall(context, name, false) }
                .onFailure { e ->
                    AppLogger.w(TAG, "Could not collect VoIP speaker turns: ${e.message}")
                }

            // Write the metadata sidecar, falling back to the current time when the name carries no start time.
            val parsed = RecordingsRepository.parseName(name)
            val folderUri = AppPreferences(context).recordingFolderUri
            val timestampMillis = parsed.startedAtMillis ?: System.currentTimeMillis()
            MetadataSidecar.writeIfEnabled(
                context, folderUri, name, timestampMillis,
                callType = null, duration = null,
                number = parsed.number, name = parsed.contactName, flagTag = null,
                fileFormatVersion = "A",
            )

            // Transcription and waveform are not guarded, so a throw from either skips the health
            // write and routing.
            TranscriptionScheduler.transcribeAfterCallIfEnabled(context, name)

            RecordingExtrasRepository.precomputeWaveform(context, name, safUri)

            // A negative size is unknown, so the setup-health write is skipped. A failed write is logged
            // and the recording stays catalogued.
            if (fileLength < 0) {
                AppLogger.i(
                    TAG,
                    "VoIP file size unknown for '$name' " +
                        "(SAF reported $fileLength); skipping the setup-health write",
                )
            } else runCatching {
                // This path always reports no dropped frames, and only farHeard varies.
                val outcome = CallOutcomes.of(fileLength, priorCaptureDroppedFrames = false, earSpeakerDeliveredAudio = farHeard)
                record(
                    SetupHealthStore(context),
                    outcome,
                    timestampMillis = System.currentTimeMillis(),
                    recordingName = name,
                    fingerprint = SetupFingerprint.of(AppPreferences(context)),
                )
                // The ended notification is shown only for a verified outcome.
                if (outcome is CallOutcome.Verified) {
                    RecordingNotificationHelper(context).showRecordingEnded()
                }
            }.onFailure {
                AppLogger.w(TAG, "Could not record setup health for '$name': ${it.message}")
            }

            AppLogger.i(TAG, "VoIP recording catalogued: $name ($fileLength bytes)")

            // Routing runs last, after every step that reads safUri. The sidecar is routed under
            // the name derived from the recording name.
            StorageRouter.route(context, safUri, name, VoipRecordingCoordinator.codecMime)
            StorageRouter.routeSidecar(
                context,
                name,
                MetadataSidecar.sidecarNameFor(name),
                "application/json",
            )
        } catch (e: Throwable) {
            // Every step that is not wrapped in runCatching ends up here. A throw skips all later
            // steps, including storage routing, and is only logged.
            AppLogger.e(TAG, "Cataloguing the VoIP recording failed: ${e.message}", e)
        }
    }
}
