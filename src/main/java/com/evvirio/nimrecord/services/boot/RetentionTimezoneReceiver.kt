package com.evvirio.nimrecord.services.boot

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.evvirio.nimrecord.system.storage.RetentionScheduler
import com.evvirio.nimrecord.utils.AppLogger

/**
 * Re-anchors the retention sweep when the clock or zone changes, so the next run stays at the
 * intended local time.
 */
class RetentionTimezoneReceiver : BroadcastReceiver() {
    override fun onReceive(
        context: Context,
        intent: Intent,
    ) {
        when (intent.action) {
            // Other actions are ignored.
            Intent.ACTION_TIMEZONE_CHANGED, Intent.ACTION_TIME_CHANGED -> {
                AppLogger.i(TAG, "Time/zone changed (${intent.action}); re-anchoring retention sweep to local time.")
                // Any Throwable is caught, so a scheduling failure is only logged and never
                // propagates out of onReceive.
                try {
                    // Reapply the schedule against the new clock.
                    RetentionScheduler.apply(context.applicationContext)
                } catch (t: Throwable) {
                    AppLogger.w(TAG, "Re-anchor failed: ${t.message}")
                }
            }
        }
    }

    companion object {
        /**
         * This uses the scheduler's tag, not this receiver's name.
         */
        private const val TAG = "CV:RetentionScheduler"
    }
}
