/*
 * A suspend callable that removes the flag at atMs for displayName through FlagRepository.remove;
 * the coroutine scope passed to invoke is ignored.
 */
package com.evvirio.nimrecord.ui.screens

import android.content.Context
import com.evvirio.nimrecord.data.transcripts.FlagRepository
import kotlinx.coroutines.CoroutineScope

internal class HomeScreenHomeScreenClosure14x5x1x1(
    private val context: Context,
    private val displayName: String,
    private val atMs: Long,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        FlagRepository.remove(context, displayName, atMs)
    }
}
