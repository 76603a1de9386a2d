package com.evvirio.nimrecord.services.recording

/**
 * The steps of the recorder recovery flow.
 */
enum class RecoveryStep {
    /**
     * Reordering or removing constants changes their ordinals and their order in entries.
     */
    CONNECT,
    RESTORE_WIRELESS_DEBUGGING,
    REBUILD_CONNECTION
}
