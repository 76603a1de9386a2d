package com.evvirio.nimrecord.system.updates

import com.evvirio.nimrecord.data.PrivilegedMode
import com.evvirio.nimrecord.services.recording.KeepAlivePolicy

/**
 * Pure decision for what an upgrade-in-place must (re)establish. In Shizuku mode
 * the Shizuku user service is what must come back, and the grant is not healed.
 */
object PostUpdateRecovery {

    /**
     * healGrant and restartShizukuService are never both true, since the second is set only in
     * Shizuku mode and the first only outside it; ensureRecorder is always true from plan.
     */
    data class Plan(
        val healGrant: Boolean,
        val ensureRecorder: Boolean,
        val restartShizukuService: Boolean,
        val restartKeepAlive: Boolean,
    )

    /**
     * @param grantSurvived whether the privileged grant still holds. Ignored in Shizuku mode.
     * @param voipEnabled VoIP auto-record — part of the keep-alive predicate.
     */
    fun plan(
        mode: PrivilegedMode,
        grantSurvived: Boolean,
        voipEnabled: Boolean = false,
    ): Plan = Plan(
        healGrant = !mode.needsShizuku && !grantSurvived,
        ensureRecorder = true,
        restartShizukuService = mode.needsShizuku,
        restartKeepAlive = KeepAlivePolicy.shouldRun(mode, voipEnabled),
    )
}
