package com.evvirio.nimrecord.transcription.model

/** Whether a model file may be written to a disk with the given free space. */
object ModelDownloadPolicy {
    /** Left free after the model is in, so the phone keeps room to record. */
    private const val RESERVE_BYTES = 50_000_000L

    fun hasRoomFor(usableBytes: Long, neededBytes: Long): Boolean = usableBytes - neededBytes >= RESERVE_BYTES
}
