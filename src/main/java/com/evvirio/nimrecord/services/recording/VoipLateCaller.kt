package com.evvirio.nimrecord.services.recording

/** When an app call's recording asks again for the caller's name, as offsets from its start. */
object VoipLateCaller {
    val RETRY_DELAYS_MS: List<Long> = listOf(2_000L, 5_000L, 10_000L, 20_000L, 40_000L)
}
