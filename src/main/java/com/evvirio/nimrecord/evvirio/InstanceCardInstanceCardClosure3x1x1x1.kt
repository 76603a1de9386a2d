/*
 * Suspend action that links an instance: it normalizes the entered origin, verifies it with the
 * token, saves both, cancels tagged sync work and publishes the stored connection. On success the
 * token field is emptied and editing ends. Any other failure sets a fixed error message, and busy
 * is reset in every case.
 */
package com.evvirio.nimrecord.evvirio

import androidx.compose.runtime.MutableState
import androidx.work.WorkManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class InstanceCardInstanceCardClosure3x1x1x1(
    private val manager: WorkManager,
    private val origin: MutableState<String>,
    private val token: MutableState<String>,
    private val settings: InstanceSettings,
    private val connection: MutableState<InstanceConnection?>,
    private val editing: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val busy: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // If normalization or verification throws, nothing is saved and the catch sets the
            // error.
            val normalized = InstanceUrl.normalize(origin.value)
            EvvirioSync.verify(normalized, token.value)
            withContext(Dispatchers.IO) { settings.save(normalized, token.value) }
            manager.cancelAllWorkByTag(EvvirioSync.TAG)
            // Reads back from settings, so the state matches what was actually stored.
            connection.value = withContext(Dispatchers.IO) { settings.read() }
            token.value = ""
            editing.value = false
        } catch (exception: CancellationException) {
            // Cancellation must propagate instead of being reported as a link failure
            throw exception
        } catch (_: Exception) {
            error.value = "No se ha podido vincular. Comprueba HTTPS, la credencial y que tu Evvirio admita NimRecord v1."
        } finally {
            busy.value = false
        }
    }
}
