package com.evvirio.nimrecord.data.transcripts.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Speaker turns of a call ([com.evvirio.nimrecord.server.speakers.SpeakerTurnCodec]
 * encoding), and the channel map observed from them ([com.evvirio.nimrecord.data.ChannelMap.key]).
 */
@Entity(tableName = "speaker_turns")
data class SpeakerTurnsEntry(
    @PrimaryKey val displayName: String,
    val turns: String,
    val outgoing: Boolean,
    val observedMap: String,
    val updatedAt: Long,
)
