package com.evvirio.nimrecord.data.health

/**
 * The **fact set** from which Setup Health is derived on read: a small event
 * log, one record per event type, plus the gap sweep's cursor and observation
 * window. The status is computed from these facts by [SetupHealthDeriver].
 *
 * @param lastVerifiedAt when a proof succeeded; 0 = never. A verified outcome is
 *   trusted only while [verifiedFingerprint] matches the live setup.
 * @param verifiedFingerprint the `SetupFingerprint` of the setup the last proof
 *   holds over.
 * @param lastFailureLabel coordination fact rendered verbatim as evidence.
 * @param lastGapLabel witness component ("last seen: …"), already phrased.
 * @param lastNotReadyLabel coordination fact rendered verbatim.
 * @param lastNotReadyPrerequisite prerequisite coordination fact ([Prerequisite] enum).
 * @param sweepWatermark timestamp of the newest call-log entry already inspected.
 * @param observedCallEnds end timestamps of the newest inspected inbound calls.
 * @param observationWindowStart when the sweep began watching calls.
 */
data class HealthFacts(
    val lastVerifiedAt: Long = 0L,
    val verifiedFingerprint: String? = null,
    val lastFailureAt: Long = 0L,
    val lastFailureReason: FailureReason? = null,
    val lastFailureLabel: String? = null,
    val lastGapAt: Long = 0L,
    val lastGapLabel: String? = null,
    val lastNotReadyAt: Long = 0L,
    val lastNotReadyLabel: String? = null,
    val lastNotReadyPrerequisite: Prerequisite? = null,
    val sweepWatermark: Long = 0L,
    val observedCallEnds: List<Long> = emptyList(),
    val observationWindowStart: Long = 0L,
)
