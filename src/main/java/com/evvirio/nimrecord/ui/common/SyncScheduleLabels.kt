package com.evvirio.nimrecord.ui.common

import androidx.annotation.StringRes
import com.evvirio.nimrecord.R
import com.evvirio.nimrecord.data.SyncScheduleMode
import java.util.Calendar

/** Display names of the upload schedule's choices. */
object SyncScheduleLabels {
    /** Calendar's day numbers, Monday first. */
    val DAY_OF_WEEK_OPTIONS: List<Int> = listOf(
        Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY,
        Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY,
    )
    val MINUTE_OPTIONS: List<Int> = listOf(0, 15, 30, 45)

    @StringRes
    fun titleOf(mode: SyncScheduleMode): Int = when (mode) {
        SyncScheduleMode.IMMEDIATE -> R.string.sync_schedule_immediate
        SyncScheduleMode.DAILY -> R.string.sync_schedule_daily
        SyncScheduleMode.WEEKLY -> R.string.sync_schedule_weekly
    }

    @StringRes
    fun dayOfWeekOf(day: Int): Int = when (day) {
        Calendar.MONDAY -> R.string.day_monday
        Calendar.TUESDAY -> R.string.day_tuesday
        Calendar.WEDNESDAY -> R.string.day_wednesday
        Calendar.THURSDAY -> R.string.day_thursday
        Calendar.FRIDAY -> R.string.day_friday
        Calendar.SATURDAY -> R.string.day_saturday
        else -> R.string.day_sunday
    }
}
