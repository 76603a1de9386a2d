package com.evvirio.nimrecord.data.health

import android.content.Context
import androidx.core.content.edit

/** The [HealthFacts] log, kept in its own preferences file. */
class SetupHealthStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    fun read(): HealthFacts = HealthFacts(
        lastVerifiedAt = prefs.getLong("last_verified_at", 0L),
        verifiedFingerprint = prefs.getString("verified_fingerprint", null),
        lastFailureAt = prefs.getLong("last_failure_at", 0L),
        lastFailureReason = prefs.getString("last_failure_reason", null)?.let { name -> FailureReason.entries.firstOrNull { it.name == name } },
        lastFailureLabel = prefs.getString("last_failure_label", null),
        lastGapAt = prefs.getLong("last_gap_at", 0L),
        lastGapLabel = prefs.getString("last_gap_label", null),
        lastNotReadyAt = prefs.getLong("last_not_ready_at", 0L),
        lastNotReadyLabel = prefs.getString("last_not_ready_label", null),
        lastNotReadyPrerequisite = prefs.getString("last_not_ready_prerequisite", null)
            ?.let { name -> Prerequisite.entries.firstOrNull { it.name == name } },
        sweepWatermark = prefs.getLong("sweep_watermark", 0L),
        observedCallEnds = prefs.getString("observed_call_ends", "").orEmpty().split(',').mapNotNull { it.toLongOrNull() },
        observationWindowStart = prefs.getLong("observation_window_start", 0L),
    )

    /** Replaces the facts with [transform] of them, in one write. */
    @Synchronized
    fun update(transform: (HealthFacts) -> HealthFacts) {
        val f = transform(read())
        prefs.edit {
            putLong("last_verified_at", f.lastVerifiedAt)
            putString("verified_fingerprint", f.verifiedFingerprint)
            putLong("last_failure_at", f.lastFailureAt)
            putString("last_failure_reason", f.lastFailureReason?.name)
            putString("last_failure_label", f.lastFailureLabel)
            putLong("last_gap_at", f.lastGapAt)
            putString("last_gap_label", f.lastGapLabel)
            putLong("last_not_ready_at", f.lastNotReadyAt)
            putString("last_not_ready_label", f.lastNotReadyLabel)
            putString("last_not_ready_prerequisite", f.lastNotReadyPrerequisite?.name)
            putLong("sweep_watermark", f.sweepWatermark)
            putString("observed_call_ends", f.observedCallEnds.joinToString(","))
            putLong("observation_window_start", f.observationWindowStart)
        }
    }

    private companion object {
        const val FILE_NAME = "setup_health"
    }
}
