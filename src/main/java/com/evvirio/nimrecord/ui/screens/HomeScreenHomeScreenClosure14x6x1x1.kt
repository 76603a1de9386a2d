/*
 * Calls FavouriteRepository.toggle with the context, the display name and the current favourite
 * flag.
 */
package com.evvirio.nimrecord.ui.screens

import android.content.Context
import androidx.compose.runtime.State
import com.evvirio.nimrecord.data.transcripts.FavouriteRepository
import kotlinx.coroutines.CoroutineScope

internal class HomeScreenHomeScreenClosure14x6x1x1(
    private val context: Context,
    private val displayName: String,
    private val isFavourite: State<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // isFavourite.value is read when invoke runs, not when this object is built, so the latest
        // state is passed.
        FavouriteRepository.toggle(context, displayName, isFavourite.value)
    }
}
