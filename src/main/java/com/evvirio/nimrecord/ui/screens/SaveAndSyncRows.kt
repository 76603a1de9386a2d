package com.evvirio.nimrecord.ui.screens

import com.evvirio.nimrecord.data.StorageTarget

/** Which Save & sync rows are visible, and the switches that govern them. */
internal object SaveAndSyncRows {
    /** Whether [target] uploads off the device at all. */
    fun uploads(target: StorageTarget): Boolean = target != StorageTarget.LOCAL

    /** Which Save & sync rows to show for [target], in their fixed order —
     * LOCAL keeps the folder row but drops the Drive folder and upload-schedule
     * rows, which only appear when uploading off the device. */
    fun visibleRows(target: StorageTarget): List<SaveAndSyncRow> =
        SaveAndSyncRow.entries.filter { row ->
            when (row) {
                // Only these two rows depend on the target. Any target other than LOCAL counts as
                // uploading, and every other row always shows.
                SaveAndSyncRow.DRIVE_FOLDER, SaveAndSyncRow.UPLOAD_SCHEDULE ->
                    uploads(target)
                else -> true
            }
        }
}
