package com.evvirio.nimrecord.server.speakers

/**
 * One turn starting at [startMs] on [channel], from [SpeakerTurnDetector].
 */
data class SpeakerTurn(
    val startMs: Long,
    val channel: SpeakerChannel,
)
