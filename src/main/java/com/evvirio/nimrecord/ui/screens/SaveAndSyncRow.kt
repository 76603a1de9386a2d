package com.evvirio.nimrecord.ui.screens

/** A row the Save & sync block can show, in their fixed order. */
internal enum class SaveAndSyncRow {
    /**
     * Declaration order is display order; visibleRows filters entries without reordering.
     */
    STORAGE_TARGET,
    RECORDING_FOLDER,
    DRIVE_FOLDER,
    UPLOAD_SCHEDULE,
    HIDE_RECORDINGS,
    METADATA_FILE,
    TRANSCRIPT_SIDECAR
}
