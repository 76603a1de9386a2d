/*
 * Suspend action that unlinks an instance by clearing stored settings on the IO dispatcher, then
 * cancelling all work tagged EvvirioSync.TAG.
 */
package com.evvirio.nimrecord.evvirio

import androidx.compose.runtime.MutableState
import androidx.work.WorkManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class InstanceCardInstanceCardClosure1x1x4x1x1(
    private val manager: WorkManager,
    private val settings: InstanceSettings,
    private val connection: MutableState<InstanceConnection?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        withContext(Dispatchers.IO) { settings.clear() }
        manager.cancelAllWorkByTag(EvvirioSync.TAG)
        // Cleared last, so the observed connection becomes null only after storage and tagged work
        // are gone.
        connection.value = null
    }
}
