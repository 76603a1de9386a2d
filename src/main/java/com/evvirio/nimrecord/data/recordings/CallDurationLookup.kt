package com.evvirio.nimrecord.data.recordings

import android.content.Context
import android.provider.CallLog
import com.evvirio.nimrecord.utils.AppLogger
import com.evvirio.nimrecord.utils.HonorCallStart

/**
 * Matches recordings to the phone's call log by start time: a call matches when it began between
 * [HonorCallStart.MAX_RING_MS] before and [HonorCallStart.CLOCK_SLACK_MS] after the recording's start
 * (the latest such call wins). Without the call-log permission nothing matches.
 */
object CallDurationLookup {

    /** The call a recording was made of: its length and whether it came in. */
    data class Match(val durationSeconds: Long, val isIncoming: Boolean)

    fun matchesFor(context: Context, startedAt: List<Long>): Map<Long, Match> {
        if (startedAt.isEmpty()) return emptyMap()
        val from = startedAt.min() - HonorCallStart.MAX_RING_MS
        val to = startedAt.max() + HonorCallStart.CLOCK_SLACK_MS
        val calls = ArrayList<Pair<Long, Match>>()
        try {
            context.contentResolver.query(
                CallLog.Calls.CONTENT_URI,
                arrayOf(CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls.TYPE),
                "${CallLog.Calls.DATE} BETWEEN ? AND ?",
                arrayOf(from.toString(), to.toString()),
                "${CallLog.Calls.DATE} ASC",
            )?.use { c ->
                while (c.moveToNext()) {
                    val incoming = c.getInt(2) == CallLog.Calls.INCOMING_TYPE
                    calls += c.getLong(0) to Match(c.getLong(1), incoming)
                }
            }
        } catch (e: SecurityException) {
            AppLogger.i("CV:CallDuration", "No call-log access: ${e.message}")
            return emptyMap()
        }
        return buildMap {
            for (start in startedAt) {
                val window = (start - HonorCallStart.MAX_RING_MS)..(start + HonorCallStart.CLOCK_SLACK_MS)
                calls.lastOrNull { it.first in window }?.let { put(start, it.second) }
            }
        }
    }
}
