package com.evvirio.nimrecord.data.health

/**
 * The derivation of Setup Health: computed on read from the [HealthFacts] log
 * and the live setup fingerprint, never read from a stored status.
 *
 * Precedence: a not-ready miss (unless an older gap is outranked by a newer one),
 * then a gap, then a failed call beat a settled proof; trust is then proof vs
 * fingerprint; absence of proof is [SetupHealth.Unverified].
 */
object SetupHealthDeriver {
    fun derive(facts: HealthFacts, currentFingerprint: String): SetupHealth {
        // Evidence is live only while it post-dates a clean proof: the record
        // keeps its timestamp, so re-proving supersedes it by comparison.
        val faultActive = facts.lastGapAt > facts.lastVerifiedAt
        val notReadyPrerequisite = facts.lastNotReadyPrerequisite
        val missActive = notReadyPrerequisite != null &&
            facts.lastNotReadyAt > facts.lastVerifiedAt
        // Ties go to the not-ready miss; a gap wins only when strictly newer.
        if (missActive && (!faultActive || facts.lastNotReadyAt >= facts.lastGapAt)) {
            return SetupHealth.CallMissedNotReady(
                facts.lastNotReadyAt,
                facts.lastNotReadyLabel,
                notReadyPrerequisite, // guarded by missActive
            )
        }
        if (faultActive) return SetupHealth.CallNotRecorded(facts.lastGapAt, facts.lastGapLabel)
        val lastFailureReason = facts.lastFailureReason
        // A failure recorded without a reason never surfaces, whatever its timestamp.
        if (lastFailureReason != null && facts.lastFailureAt > facts.lastVerifiedAt) {
            return SetupHealth.LastCallFailed(facts.lastFailureAt, lastFailureReason)
        }
        // Zero means never proven; evidence with any positive timestamp has already returned
        // above.
        if (facts.lastVerifiedAt <= 0L) return SetupHealth.Unverified
        // A null stored fingerprint never equals the live one, so it reads stale.
        if (facts.verifiedFingerprint != currentFingerprint) return SetupHealth.StaleAfterChange
        return SetupHealth.Verified(facts.lastVerifiedAt)
    }
}
