package com.evvirio.nimrecord.services.recording

import com.evvirio.nimrecord.data.PrivilegedMode

/**
 * Decide when a call may be handed over to another capture source.
 */
object HandoffPolicy {

    /**
     * @param enabled whether the handoff is enabled.
     * @param sourceSupported whether the resolved capture source supports handoff.
     * @param mode current privileged mode; not used in the decision.
     */
    fun isUsable(
        enabled: Boolean,
        sourceSupported: Boolean,
        mode: PrivilegedMode,
    ): Boolean = enabled && sourceSupported
}
