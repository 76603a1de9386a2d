package com.evvirio.nimrecord.data.health

/** What a finished call recording says about the setup. */
sealed interface CallOutcome {
    /** Both sides were captured: the setup is proven. */
    data object Verified : CallOutcome

    data class Failed(val reason: FailureReason) : CallOutcome
}

object CallOutcomes {

    /** The outcome of a recording of [fileLength] bytes; the checks run from the worst failure down. */
    fun of(fileLength: Long, priorCaptureDroppedFrames: Boolean, earSpeakerDeliveredAudio: Boolean): CallOutcome = when {
        fileLength <= 0L -> CallOutcome.Failed(FailureReason.EMPTY_RECORDING)
        priorCaptureDroppedFrames -> CallOutcome.Failed(FailureReason.DROPPED_FRAMES)
        !earSpeakerDeliveredAudio -> CallOutcome.Failed(FailureReason.FAR_SIDE_SILENT)
        else -> CallOutcome.Verified
    }
}

/**
 * Records [outcome] of the call recorded as [recordingName]: a verified call is the new proof, stamped
 * with the setup [fingerprint]; a failed one is the latest failure, labelled with the recording's name.
 */
fun record(store: SetupHealthStore, outcome: CallOutcome, timestampMillis: Long, recordingName: String, fingerprint: String) {
    store.update { facts ->
        when (outcome) {
            CallOutcome.Verified -> facts.copy(lastVerifiedAt = timestampMillis, verifiedFingerprint = fingerprint)
            is CallOutcome.Failed -> facts.copy(
                lastFailureAt = timestampMillis,
                lastFailureReason = outcome.reason,
                lastFailureLabel = recordingName,
            )
        }
    }
}
