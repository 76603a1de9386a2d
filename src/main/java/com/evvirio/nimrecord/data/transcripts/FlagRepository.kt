package com.evvirio.nimrecord.data.transcripts

import android.content.Context
import com.evvirio.nimrecord.data.transcripts.db.RecordingFlagEntry
import com.evvirio.nimrecord.data.transcripts.db.TranscriptDatabase

/** Moments the user flagged during a call, by offset into its recording. */
object FlagRepository {

    private fun dao(context: Context) = TranscriptDatabase.get(context).flagDao()

    /** Keeps the flags tagged during the call recorded as [displayName]. */
    suspend fun save(context: Context, displayName: String, offsetsMs: List<Long>) {
        if (offsetsMs.isNotEmpty()) dao(context).addAll(offsetsMs.map { RecordingFlagEntry(displayName, it) })
    }

    suspend fun remove(context: Context, displayName: String, atMs: Long) = dao(context).remove(displayName, atMs)
}
