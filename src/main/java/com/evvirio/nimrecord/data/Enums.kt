package com.evvirio.nimrecord.data

import androidx.annotation.StringRes
import com.evvirio.nimrecord.R

/** Whether calls are recorded at all (the on/off switch, the tile). */
enum class RecordingState { ACTIVE, STOPPED }

/** How the privileged recorder process is started: over the phone's own ADB, or through Shizuku. */
enum class PrivilegedMode(val key: String) {
    STANDALONE("standalone"),
    SHIZUKU("shizuku");

    val needsShizuku: Boolean get() = this == SHIZUKU

    companion object {
        fun fromKey(key: String?): PrivilegedMode = entries.firstOrNull { it.key == key } ?: STANDALONE
    }
}

/** Where finished recordings are kept. */
enum class StorageTarget(val key: String) {
    LOCAL("local"),
    DRIVE("drive"),
    BOTH("both");

    companion object {
        fun fromKey(key: String?): StorageTarget = entries.firstOrNull { it.key == key } ?: LOCAL
    }
}

/** When copies go to the Drive folder. */
enum class SyncScheduleMode(val key: String) {
    IMMEDIATE("immediate"),
    DAILY("daily"),
    WEEKLY("weekly");

    companion object {
        fun fromKey(key: String?): SyncScheduleMode = entries.firstOrNull { it.key == key } ?: IMMEDIATE
    }
}

/** When recordings are transcribed. */
enum class TranscriptionMode(val key: String) {
    MANUAL("manual"),
    AFTER_EACH_CALL("after_each_call"),
    AUTOMATIC("automatic");

    companion object {
        fun fromKey(key: String?): TranscriptionMode = entries.firstOrNull { it.key == key } ?: MANUAL
    }
}

/** How long recordings are kept; 0 days keeps them forever. */
enum class RetentionPeriod(val days: Int, @param:StringRes val labelRes: Int) {
    FOREVER(0, R.string.retention_period_forever),
    WEEK(7, R.string.retention_period_week),
    MONTH(30, R.string.retention_period_month),
    QUARTER(90, R.string.retention_period_quarter),
    YEAR(365, R.string.retention_period_year);

    companion object {
        /** The longest period that does not exceed [days]; [FOREVER] for 0 or less. */
        fun fromDays(days: Int): RetentionPeriod = entries.lastOrNull { it.days in 1..days } ?: FOREVER
    }
}
