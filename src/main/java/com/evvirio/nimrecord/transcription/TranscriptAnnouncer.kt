/*
 * Posts a notice about a transcript's outcome, holding only the Context it hands on.
 */
package com.evvirio.nimrecord.transcription

import android.content.Context

/** Local notification via [TranscriptNotifier]. */
internal class TranscriptAnnouncer(private val context: Context) :
    suspend (String, TranscriptNotice.Outcome) -> Unit {

    /**
     * Passes the name and outcome, with the stored context, to the notifier unchanged.
     */
    override suspend fun invoke(displayName: String, outcome: TranscriptNotice.Outcome) {
        TranscriptNotifier.announce(context, displayName, outcome)
    }
}
