/*
 * A suspend callable that calls TagRepository.rename to change tag to newName for the given
 * context; invoke ignores its scope and returns Unit.
 */
package com.evvirio.nimrecord.ui.screens

import android.content.Context
import com.evvirio.nimrecord.data.transcripts.TagRepository
import kotlinx.coroutines.CoroutineScope

internal class HomeScreenHomeScreenClosure14x9x1x1(
    private val context: Context,
    private val tag: String,
    private val newName: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        TagRepository.rename(context, tag, newName)
    }
}
