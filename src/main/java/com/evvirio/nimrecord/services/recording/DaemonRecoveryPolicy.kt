package com.evvirio.nimrecord.services.recording

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Escalating recovery policy for daemon connection attempts.
 *
 * After [escalateAfterFailures] consecutive failed attempts the policy
 * reports itself as stuck and asks for the connection to be rebuilt
 * instead of simply retrying.
 *
 * Thread-safe: all mutating operations synchronize on the instance lock.
 */
class DaemonRecoveryPolicy(
    private val escalateAfterFailures: Int = DEFAULT_ESCALATE_AFTER_FAILURES,
) {

    private var consecutiveFailures: Int = 0
    private val _stuckState = MutableStateFlow(false)
    val stuckState: StateFlow<Boolean> = _stuckState.asStateFlow()

    @Synchronized
    fun isStuck(): Boolean = consecutiveFailures >= escalateAfterFailures

    /**
     * Decide the next step given the current observable preconditions.
     * Never mutates state — the caller performs `onAttemptFailed` once the
     * attempt itself fails.
     */
    @Synchronized
    fun nextStep(
        wirelessDebuggingEnabled: Boolean,
        usbDebuggingEnabled: Boolean,
        loopbackArmed: Boolean,
    ): RecoveryStep {
        val adbdRunning = wirelessDebuggingEnabled || usbDebuggingEnabled
        // Wireless debugging is itself an endpoint; loopback counts only while adbd runs through
        // USB or wireless debugging.
        val hasEndpoint = wirelessDebuggingEnabled || (loopbackArmed && adbdRunning)
        // Checked before the failure count, so a missing endpoint asks for restore even when the
        // policy is stuck.
        if (!hasEndpoint) return RecoveryStep.RESTORE_WIRELESS_DEBUGGING
        // With the default of 2, the second failure in a row switches from connect to rebuild.
        if (consecutiveFailures >= escalateAfterFailures) {
            return RecoveryStep.REBUILD_CONNECTION
        }
        return RecoveryStep.CONNECT
    }

    /** Increment the consecutive-failure counter. */
    @Synchronized
    fun onAttemptFailed() {
        // Saturates instead of wrapping, so a long failure streak can't turn negative and clear
        // the stuck state.
        if (consecutiveFailures < Int.MAX_VALUE) consecutiveFailures++
        _stuckState.value = isStuck()
    }

    /** Reset the counter after a successful attempt. */
    @Synchronized
    fun onAttemptSucceeded() {
        consecutiveFailures = 0
        _stuckState.value = false
    }

    companion object {
        /** Number of consecutive failed attempts after which recovery escalates. */
        const val DEFAULT_ESCALATE_AFTER_FAILURES = 2
    }
}
