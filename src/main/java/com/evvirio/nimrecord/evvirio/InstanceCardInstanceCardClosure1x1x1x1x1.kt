/*
 * Runs EvvirioSync.retryFailed with the held context as a suspend action, ignoring the scope it
 * receives.
 */
package com.evvirio.nimrecord.evvirio

import android.content.Context
import kotlinx.coroutines.CoroutineScope

internal class InstanceCardInstanceCardClosure1x1x1x1x1(
    private val context: Context,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) { EvvirioSync.retryFailed(context) }
}
