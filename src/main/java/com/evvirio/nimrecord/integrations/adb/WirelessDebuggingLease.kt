package com.evvirio.nimrecord.integrations.adb

import java.util.concurrent.atomic.AtomicInteger

/**
 * Process-wide, in-flight count of local wireless-debugging *leases*. Only *how many* leases are
 * open is kept; the count never drops below zero.
 */
object WirelessDebuggingLease {

    private val inFlight = AtomicInteger(0)

    fun acquire() {
        inFlight.incrementAndGet()
    }

    /** Releases one lease. Returns true when no lease is left open afterwards. */
    fun release(): Boolean {
        // Clamped at zero, so a release without a matching acquire cannot drive the count
        // negative.
        val remaining = inFlight.updateAndGet { n -> if (n > 0) n - 1 else 0 }
        return remaining == 0
    }

    fun isIdle(): Boolean = inFlight.get() == 0

    /** Resets the count to zero. */
    fun reset() {
        // Drops all open leases at once; a later release then returns true.
        inFlight.set(0)
    }
}
