/*
 * Suspending block that deletes the transcript stored under displayName through the transcript
 * repository, with the context captured at construction.
 */
package com.evvirio.nimrecord.ui.screens

import android.content.Context

import com.evvirio.nimrecord.data.transcripts.TranscriptRepository

import kotlinx.coroutines.CoroutineScope

internal class HomeScreenHomeScreenClosure54x1x1x1(
    private val context: Context,
    private val displayName: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        TranscriptRepository.delete(context, displayName)
    }
}
