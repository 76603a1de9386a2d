package com.evvirio.nimrecord.data.recordings

/** What is known of the call being recorded: its number, contact, direction and start. */
data class RecordingMetadata(
    val number: String?,
    val contactName: String?,
    val direction: RecordingDirection?,
    val startedAtMillis: Long,
)
