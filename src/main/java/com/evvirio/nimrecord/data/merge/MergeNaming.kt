package com.evvirio.nimrecord.data.merge

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Pure filename math for renaming collided merge names: decides WHAT a collided name
 * renames to. Two patterns:
 *
 *  - MILLIS: `..._YYYYMMDD_HHMMSS.<mmm>` — bump the 3-digit ms suffix (wraps 999→000).
 *  - HONOR:  `@<from>_YYYYMMDDHHMMSS` at the end — bump the timestamp in seconds.
 *
 * Anything else gets `_<by>` appended.
 */
object MergeNaming {

    private val MILLIS_DATE = Regex("""(?<!\d)(\d{8}_\d{6})\.(\d{3})(?!\d)""")
    private val HONOR_DATE = Regex("""(@[^@]*_)(\d{14})$""")

    /** [stem] with its date bumped by [by] — see the class doc for MILLIS vs HONOR. */
    fun bumpedStem(stem: String, by: Int): String {
        MILLIS_DATE.find(stem)?.let { match ->
            val bumped = "%03d".format((match.groupValues[2].toInt() + by) % 1000)
            // Only the millisecond digits change: 998 bumped by 3 gives 001 without carrying into
            // the seconds.
            val range = match.groups[2]!!.range
            return stem.replaceRange(range, bumped)
        }
        HONOR_DATE.find(stem)?.let { match ->
            val format = SimpleDateFormat("yyyyMMddHHmmss", Locale.US).apply { isLenient = false }
            // Non-lenient parsing rejects impossible dates such as month 13, which then fall back
            // to the appended suffix.
            val date = runCatching { format.parse(match.groupValues[2]) }.getOrNull()
                ?: return "${stem}_$by"
            // Unlike MILLIS, adding seconds carries into minutes, hours and days.
            val bumped = format.format(date.time + by * 1000L)
            val range = match.groups[2]!!.range
            return stem.replaceRange(range, bumped)
        }
        return "${stem}_$by"
    }
}
