/*
 * Removes tag from displayName through TagRepository.remove when invoked; the scope argument is
 * unused, so the call runs in the caller's coroutine context.
 */
package com.evvirio.nimrecord.ui.screens

import android.content.Context
import com.evvirio.nimrecord.data.transcripts.TagRepository
import kotlinx.coroutines.CoroutineScope

internal class HomeScreenHomeScreenClosure14x8x1x1(
    private val context: Context,
    private val displayName: String,
    private val tag: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        TagRepository.remove(context, displayName, tag)
    }
}
