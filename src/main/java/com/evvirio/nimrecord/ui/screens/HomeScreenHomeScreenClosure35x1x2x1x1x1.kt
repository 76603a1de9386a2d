/*
 * Suspending block that animates the given list back to its first item; the coroutine scope
 * argument is unused.
 */
package com.evvirio.nimrecord.ui.screens

import androidx.compose.foundation.lazy.LazyListState

import kotlinx.coroutines.CoroutineScope

internal class HomeScreenHomeScreenClosure35x1x2x1x1x1(
    private val listState: LazyListState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        listState.animateScrollToItem(0)
    }
}
