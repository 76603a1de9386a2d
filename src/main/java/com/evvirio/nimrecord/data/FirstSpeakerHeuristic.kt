package com.evvirio.nimrecord.data

import com.evvirio.nimrecord.server.speakers.SpeakerChannel
import com.evvirio.nimrecord.server.speakers.SpeakerTurn
import com.evvirio.nimrecord.server.speakers.SpeakerTurnCodec

/**
 * Guesses which call channel carries the far side from who talks first: the channel
 * of the earliest voiced turn is taken as the far side.
 */
object FirstSpeakerHeuristic {

    /**
     * The shortest interval, in milliseconds, between the first voiced turn and the
     * next turn.
     */
    private const val MIN_GREETING_MS = 400L

    /**
     * Infers the [ChannelMap] from an encoded speaker-turn string
     * ([com.evvirio.nimrecord.server.speakers.SpeakerTurnCodec]).
     * Returns [ChannelMap.UNKNOWN] when there are no turns, no voiced turn, the
     * first-to-next gap is under [MIN_GREETING_MS], or not both channels carry voice.
     */
    fun observe(encodedTurns: String): ChannelMap {
        val turns = SpeakerTurnCodec.decode(encodedTurns)
        if (turns.isEmpty()) return ChannelMap.UNKNOWN
        val voiced = turns.indexOfFirst { it.channel == SpeakerChannel.A || it.channel == SpeakerChannel.B }
        if (voiced < 0) return ChannelMap.UNKNOWN
        // When the voiced turn is the last one there is no next turn, so the gap check is skipped.
        val nextStartMs = turns.getOrNull(voiced + 1)?.startMs
        // Example: a voiced turn at 1000 ms followed by the next turn at 1300 ms is a 300 ms gap,
        // under 400, so the result is UNKNOWN.
        if (nextStartMs != null && nextStartMs - turns[voiced].startMs < MIN_GREETING_MS) return ChannelMap.UNKNOWN
        // Both channels must carry voice, or there is no second speaker to tell apart.
        val channelsWithVoice = turns.map { it.channel }.filter { it == SpeakerChannel.A || it == SpeakerChannel.B }
        if (channelsWithVoice.toSet().size < 2) return ChannelMap.UNKNOWN
        return when (turns[voiced].channel) {
            SpeakerChannel.A -> ChannelMap.A_IS_FAR
            else -> ChannelMap.B_IS_FAR
        }
    }
}
