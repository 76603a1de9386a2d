package com.evvirio.nimrecord.services.recording

/**
 * The recording-service decisions, when to start recording on an event, when
 * to ask instead, and when to stand down entirely, kept in one pure object so
 * they are unit-testable without an Android service, audio hardware, or a
 * device.
 */
object RecordingPolicy {

    /** What to do about an inbound/outgoing *carrier* call event. */
    enum class CarrierAction {
        /** Feature disabled: ignore the event (don't offer either). */
        IGNORE,
        /** Enabled but auto-record is off: offer to record. */
        OFFER,
        /** Enabled and auto-record is on: start recording immediately. */
        RECORD
    }

    /** What to do about an app-call event. */
    enum class VoipAction {
        /**
         * Same three outcomes as CarrierAction, chosen by forVoipCall from the VoIP flags.
         */
        IGNORE,
        OFFER,
        RECORD
    }

    /**
     * For example, enabled with auto-record off gives OFFER, while disabled gives IGNORE whatever
     * autoRecord is.
     */
    fun forCarrierCall(
        carrierEnabled: Boolean,
        autoRecord: Boolean
    ): CarrierAction = when {
        // Checked first so a disabled feature ignores the event even when auto-record is on;
        // putting the autoRecord branch first would record anyway.
        !carrierEnabled -> CarrierAction.IGNORE
        autoRecord -> CarrierAction.RECORD
        else -> CarrierAction.OFFER
    }

    fun forVoipCall(
        voipEnabled: Boolean,
        autoStart: Boolean
    ): VoipAction = when {
        // As with carrier calls, the disabled check must stay first so autoStart alone never
        // records.
        !voipEnabled -> VoipAction.IGNORE
        autoStart -> VoipAction.RECORD
        else -> VoipAction.OFFER
    }

    /**
     * Whether a carrier recording is expected for a call: only when the
     * carrier feature is on and auto-record is on for the call's direction.
     */
    fun expectsCarrierRecording(
        carrierEnabled: Boolean,
        autoRecordForDirection: Boolean
    ): Boolean = carrierEnabled && autoRecordForDirection

    /**
     * "Stand down to an app call": only when the VoIP feature is on. It does
     * so when the VoIP engine is already recording, or when the audio mode is
     * in-communication while no carrier call is up. [carrierCallUp] wins over
     * [modeIsInCommunication], so an audio-mode heuristic alone never stands
     * down during a carrier call.
     */
    fun standsDownForAppCall(
        voipEnabled: Boolean,
        voipRecording: Boolean,
        carrierCallUp: Boolean,
        modeIsInCommunication: Boolean
    ): Boolean = voipEnabled &&
        (voipRecording || (!carrierCallUp && modeIsInCommunication))
}
