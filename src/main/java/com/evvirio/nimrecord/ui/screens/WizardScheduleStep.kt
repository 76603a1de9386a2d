package com.evvirio.nimrecord.ui.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.evvirio.nimrecord.R
import com.evvirio.nimrecord.data.SyncScheduleMode
import com.evvirio.nimrecord.ui.common.CvCard
import com.evvirio.nimrecord.ui.common.M3DropdownField
import com.evvirio.nimrecord.ui.common.OptionItem
import com.evvirio.nimrecord.ui.common.SyncScheduleLabels

/** The wizard's upload-schedule step: the settings' upload dropdowns, with the wizard's callbacks. */
@Composable
fun ScheduleStep(
    scheduleMode: SyncScheduleMode,
    syncHour: Int,
    syncMinute: Int,
    syncDayOfWeek: Int,
    onScheduleModeChanged: (SyncScheduleMode) -> Unit,
    onSyncHourChanged: (Int) -> Unit,
    onSyncMinuteChanged: (Int) -> Unit,
    onSyncDayOfWeekChanged: (Int) -> Unit,
) {
    val modeOptions = SyncScheduleMode.entries.map { m ->
        OptionItem(m.key, stringResource(SyncScheduleLabels.titleOf(m)))
    }
    CvCard(contentPadding = PaddingValues(vertical = 8.dp)) {
        DropdownRow {
            M3DropdownField(
                label = stringResource(R.string.wizard_schedule_mode_label),
                selected = modeOptions.firstOrNull { it.key == scheduleMode.key } ?: modeOptions.first(),
                options = modeOptions,
                onSelected = { onScheduleModeChanged(SyncScheduleMode.fromKey(it.key)) },
            )
        }
        if (scheduleMode == SyncScheduleMode.WEEKLY) {
            val dayOptions = SyncScheduleLabels.DAY_OF_WEEK_OPTIONS.map { day ->
                OptionItem(day.toString(), stringResource(SyncScheduleLabels.dayOfWeekOf(day)))
            }
            DropdownRow {
                M3DropdownField(
                    label = stringResource(R.string.wizard_schedule_day_label),
                    selected = dayOptions.firstOrNull { it.key == syncDayOfWeek.toString() } ?: dayOptions.first(),
                    options = dayOptions,
                    onSelected = { onSyncDayOfWeekChanged(it.key.toInt()) },
                )
            }
        }
        if (scheduleMode != SyncScheduleMode.IMMEDIATE) {
            val hourOptions = (0..23).map { h -> OptionItem(h.toString(), h.toString().padStart(2, '0')) }
            val minuteOptions = SyncScheduleLabels.MINUTE_OPTIONS.map { m ->
                OptionItem(m.toString(), m.toString().padStart(2, '0'))
            }
            DropdownRow {
                M3DropdownField(
                    label = stringResource(R.string.wizard_schedule_hour_label),
                    selected = hourOptions.firstOrNull { it.key == syncHour.toString() } ?: hourOptions.first(),
                    options = hourOptions,
                    onSelected = { onSyncHourChanged(it.key.toInt()) },
                )
            }
            DropdownRow {
                M3DropdownField(
                    label = stringResource(R.string.wizard_schedule_minute_label),
                    selected = minuteOptions.firstOrNull { it.key == syncMinute.toString() } ?: minuteOptions.first(),
                    options = minuteOptions,
                    onSelected = { onSyncMinuteChanged(it.key.toInt()) },
                )
            }
        }
    }
}
