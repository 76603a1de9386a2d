package com.evvirio.nimrecord.data.recordings.db

/** Where a catalogued recording has copies: on the device, on Drive, or both. */
data class RecordingCopies(
    val displayName: String,
    val localUri: String?,
    val driveUri: String?,
)
