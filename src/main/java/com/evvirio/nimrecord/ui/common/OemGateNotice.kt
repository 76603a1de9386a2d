package com.evvirio.nimrecord.ui.common

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.evvirio.nimrecord.R
import com.evvirio.nimrecord.integrations.adb.ShellGrantGate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Tells the user about the OEM switch that blocks the app's shell grants, when [loadOemGate] finds one. */
@Composable
fun OemGateNotice(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val gate by produceState<ShellGrantGate.OemGate?>(null, context) {
        value = withContext(Dispatchers.IO) { loadOemGate(context) }
    }
    val text = when (gate ?: return) {
        ShellGrantGate.OemGate.XIAOMI_SECURITY_SETTINGS -> R.string.oem_gate_xiaomi
        ShellGrantGate.OemGate.OPPO_PERMISSION_MONITORING -> R.string.oem_gate_oppo
    }
    CvCard(modifier = modifier, containerColor = MaterialTheme.colorScheme.errorContainer) {
        Text(stringResource(text), style = MaterialTheme.typography.bodyMedium)
    }
}
