package com.evvirio.nimrecord.services.recording

import com.evvirio.nimrecord.data.PrivilegedMode

/**
 * Decide when the keep-alive service should run and whether it may use ADB.
 */
object KeepAlivePolicy {
    /** Runs for modes that don't need Shizuku, or whenever VoIP is enabled. */
    fun shouldRun(mode: PrivilegedMode, voipEnabled: Boolean): Boolean =
        !mode.needsShizuku || voipEnabled

    /** ADB is only allowed in modes that don't need Shizuku. */
    fun mayUseAdb(mode: PrivilegedMode): Boolean = !mode.needsShizuku
}
