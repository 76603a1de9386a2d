package com.evvirio.nimrecord.data.health

/**
 * The Setup Health status, derived on read by [SetupHealthDeriver] from
 * [HealthFacts] and the current setup fingerprint.
 *
 * [Verified] is trusted only while the fingerprint of the setup it was proven
 * over still matches the live setup fingerprint: drift surfaces as
 * [StaleAfterChange], and a restored setup re-arms the same proof.
 */
sealed interface SetupHealth {
    /** Never proven. */
    data object Unverified : SetupHealth

    /** Proven on the current setup. */
    data class Verified(val atMillis: Long) : SetupHealth

    /** The setup changed after the last proof; the proof no longer speaks for the current setup. */
    data object StaleAfterChange : SetupHealth

    /** The last call failed for [reason] after the last proof. */
    data class LastCallFailed(
        val atMillis: Long,
        val reason: FailureReason,
    ) : SetupHealth

    /**
     * An inbound call was not recorded. [label] is the evidence component
     * rendered verbatim; it may be null.
     */
    data class CallNotRecorded(
        val atMillis: Long,
        val label: String?,
    ) : SetupHealth

    /**
     * A call arrived while recording was not ready. [label] is the coordination
     * fact rendered verbatim; [prerequisite] names the missing setup step.
     */
    data class CallMissedNotReady(
        val atMillis: Long,
        val label: String?,
        val prerequisite: Prerequisite,
    ) : SetupHealth
}
