package com.evvirio.nimrecord.server.speakers

/**
 * The text form of a call's speaker turns, as the recorder process hands them over and the app stores
 * them: `startMs:channelKey` per turn ([SpeakerChannel.key]), separated by `;`.
 */
object SpeakerTurnCodec {

    fun encode(turns: List<SpeakerTurn>): String = turns.joinToString(";") { "${it.startMs}:${it.channel.key}" }

    /** The turns of [encoded]; a part that doesn't read as a turn is skipped. */
    fun decode(encoded: String): List<SpeakerTurn> = encoded.split(';').mapNotNull { part ->
        val startMs = part.substringBefore(':').trim().toLongOrNull() ?: return@mapNotNull null
        SpeakerChannel.fromKey(part.substringAfter(':', ""))?.let { SpeakerTurn(startMs, it) }
    }
}
