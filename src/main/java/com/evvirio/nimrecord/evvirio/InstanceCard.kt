/*
 * Renders a card that links the phone to an evvirio instance and reports upload progress. It reads
 * the saved connection from InstanceSettings once and watches WorkManager jobs tagged
 * EvvirioSync.TAG to count pending and failed uploads. A button opens a connect dialog whose
 * fields live in local Compose state. Retry, unlink and connect each launch a closure object in
 * the composition's coroutine scope. Those closures receive the MutableState holders themselves
 * rather than their current values, so the UI and the launched work share the same state.
 */
package com.evvirio.nimrecord.evvirio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.work.WorkInfo
import androidx.work.WorkManager
import kotlinx.coroutines.launch

@Composable
fun InstanceCard() {
    val context = LocalContext.current
    val settings = remember { InstanceSettings(context) }
    // Any exception thrown by settings.read() becomes null, so an unreadable setting shows the
    // same "not connected" text and buttons as no saved connection.
    val connectionState = remember { mutableStateOf(runCatching { settings.read() }.getOrNull()) }
    // Each holder is created separately and then delegated, so the holder object can still be
    // handed to a closure while the composable reads the value directly.
    var connection by connectionState
    val editingState = remember { mutableStateOf(false) }
    var editing by editingState
    val originState = remember { mutableStateOf("") }
    var origin by originState
    val tokenState = remember { mutableStateOf("") }
    var token by tokenState
    var accepted by remember { mutableStateOf(false) }
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val scope = rememberCoroutineScope()
    val manager = remember { WorkManager.getInstance(context) }
    // The flow is remembered so recomposition does not create a new query. Until it emits, the
    // empty initial list makes both counts zero.
    val workFlow = remember { manager.getWorkInfosByTagFlow(EvvirioSync.TAG) }
    val jobs: List<WorkInfo> by workFlow.collectAsState(listOf())
    // isFinished is false for ENQUEUED, RUNNING and BLOCKED. For example, jobs in states RUNNING,
    // FAILED and SUCCEEDED give pending 1 and failed 1. CANCELLED and SUCCEEDED jobs count toward
    // neither number.
    val pending = jobs.count { !it.state.isFinished }
    val failed = jobs.count { it.state == WorkInfo.State.FAILED }

    Card(Modifier.fillMaxWidth()) {
        Column(
            Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                "Tu instancia de evvirio",
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                connection?.origin
                    ?: "Graba en el teléfono. Conecta tu instancia para enviar automáticamente las nuevas llamadas.",
            )
            if (pending > 0) Text("$pending grabaciones pendientes de enviar")
            if (failed > 0) {
                Text(
                    "$failed envíos requieren revisión. Los originales siguen en el teléfono.",
                    color = MaterialTheme.colorScheme.error,
                )
            }
            // The retry action appears only when there is at least one failed job and a connection
            // is loaded. Its closure receives just the context.
            if (failed > 0 && connection != null) {
                TextButton(onClick = {
                    scope.launch(block = InstanceCardInstanceCardClosure1x1x1x1x1(context))
                }) { Text("Reintentar envíos") }
            }
            Text(
                "La grabación no depende de Internet. Nunca borramos el original al subirlo.",
                style = MaterialTheme.typography.bodySmall,
            )
            // Opening the dialog resets every field. The address is prefilled from the current
            // connection, or empty if there is none. The key field always starts blank, and the
            // consent checkbox and any earlier error are cleared.
            Button(onClick = {
                origin = connection?.origin.orEmpty(); token = ""; accepted = false; error = null; editing = true
            }) {
                Text(if (connection == null) "Conectar con evvirio" else "Cambiar conexión")
            }
            // The unlink closure receives the manager, the settings and connectionState, so it has
            // access to the jobs, the stored settings and the card's connection state.
            if (connection != null) {
                TextButton(onClick = {
                    scope.launch(block = InstanceCardInstanceCardClosure1x1x4x1x1(manager, settings, connectionState))
                }) { Text("Desvincular y dejar de enviar") }
            }
        }
    }

    if (editing) {
        // Confirm is enabled only when the app is not busy, the checkbox is ticked and the key is
        // not blank; the address is never checked here. Pressing it sets busy and clears error
        // before launching. Nothing in this composable sets busy back to false, so the fields,
        // checkbox, Cancel and outside-tap dismissal stay disabled until busyState is changed
        // through the holder passed to the closure.
        AlertDialog(
            onDismissRequest = { if (!busy) { editing = false; token = "" } },
            title = { Text("Conectar con tu instancia") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(
                        "Usa la dirección de tu instancia y una credencial de dispositivo de NimRecord, no tu contraseña ni un token MCP.",
                    )
                    OutlinedTextField(
                        origin,
                        { origin = it },
                        label = { Text("Dirección de la instancia") },
                        enabled = !busy,
                        singleLine = true,
                    )
                    OutlinedTextField(
                        token,
                        { token = it },
                        label = { Text("Clave de dispositivo") },
                        enabled = !busy,
                        visualTransformation = PasswordVisualTransformation(),
                        singleLine = true,
                    )
                    Row {
                        Checkbox(accepted, { accepted = it }, enabled = !busy)
                        Text(
                            "Quiero enviar las nuevas grabaciones a esta instancia, también usando datos móviles.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    Text(
                        "Las llamadas anteriores no se envían ni se trasladan al cambiar de instancia.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Whatever is in errorState appears here. This composable only ever clears it,
                    // so any message comes from the launched confirm closure.
                    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = {
                val confirmEnabled = !busy && accepted && token.isNotBlank()
                TextButton(
                    onClick = {
                        busy = true; error = null
                        scope.launch(
                            block = InstanceCardInstanceCardClosure3x1x1x1(
                                manager,
                                originState,
                                tokenState,
                                settings,
                                connectionState,
                                editingState,
                                errorState,
                                busyState,
                            ),
                        )
                    },
                    enabled = confirmEnabled,
                ) { Text(if (busy) "Comprobando…" else "Comprobar y conectar") }
            },
            dismissButton = {
                TextButton(onClick = { editing = false; token = "" }, enabled = !busy) { Text("Cancelar") }
            },
        )
    }
}
