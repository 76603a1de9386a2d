package com.evvirio.nimrecord.data.recordings

/** Where a recording is deleted from. */
enum class DeleteScope {
    DEVICE,
    DRIVE,
    /**
     * Removes the recording both from this device and from Drive.
     */
    BOTH,
}
