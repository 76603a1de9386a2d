/*
 * Suspending batch delete over the picked ids: the page fixed at construction decides whether each
 * id loses its summary or its transcript.
 */
package com.evvirio.nimrecord.ui.screens

import android.content.Context

import com.evvirio.nimrecord.data.transcripts.LibraryRowActions
import com.evvirio.nimrecord.data.transcripts.TranscriptRepository

import kotlinx.coroutines.CoroutineScope

internal class HomeScreenHomeScreenClosure57x1x1(
    private val picked: List<String>,
    private val page: LibraryRowActions.Page,
    private val context: Context,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Ids are handled in list order with one repository call each; an empty list does nothing,
        // and a duplicate id gets a second call.
        picked.forEach { id ->
            when (page) {
                LibraryRowActions.Page.Summaries -> TranscriptRepository.deleteSummary(context, id)
                LibraryRowActions.Page.Transcripts -> TranscriptRepository.delete(context, id)
            }
        }
    }
}
