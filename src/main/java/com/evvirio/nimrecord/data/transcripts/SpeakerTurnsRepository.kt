package com.evvirio.nimrecord.data.transcripts

import android.content.Context
import com.evvirio.nimrecord.data.FirstSpeakerHeuristic
import com.evvirio.nimrecord.data.recordings.RecordingDirection
import com.evvirio.nimrecord.data.recordings.RecordingsRepository
import com.evvirio.nimrecord.data.transcripts.db.SpeakerTurnsEntry
import com.evvirio.nimrecord.data.transcripts.db.TranscriptDatabase
import com.evvirio.nimrecord.server.RecorderConnection
import com.evvirio.nimrecord.server.speakers.SpeakerTurn
import com.evvirio.nimrecord.server.speakers.SpeakerTurnCodec

/**
 * Who spoke when in a call, stored with the channel map the first speaker suggests
 * ([FirstSpeakerHeuristic]).
 */
object SpeakerTurnsRepository {

    /** Stores the turns the recorder process tracked live during the call just recorded as [displayName]. */
    suspend fun collectAfterCall(context: Context, displayName: String, outgoing: Boolean): Boolean {
        val encoded = RecorderConnection.service?.speakerTurns()?.takeIf { it.isNotBlank() } ?: return false
        store(context, displayName, encoded, outgoing)
        return true
    }

    /** Stores the turns found in the recording [displayName] afterwards; false when there are none. */
    suspend fun storeFromRecording(context: Context, displayName: String, turns: List<SpeakerTurn>): Boolean {
        if (turns.isEmpty()) return false
        val outgoing = RecordingsRepository.parseName(displayName).direction == RecordingDirection.OUTGOING
        store(context, displayName, SpeakerTurnCodec.encode(turns), outgoing)
        return true
    }

    private suspend fun store(context: Context, displayName: String, encoded: String, outgoing: Boolean) {
        val observed = FirstSpeakerHeuristic.observe(encoded)
        TranscriptDatabase.get(context).speakerTurnsDao()
            .upsert(SpeakerTurnsEntry(displayName, encoded, outgoing, observed.key, System.currentTimeMillis()))
    }
}
