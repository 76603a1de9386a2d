package com.evvirio.nimrecord.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BatteryStd
import androidx.compose.material.icons.filled.WarningAmber
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.evvirio.nimrecord.R
import com.evvirio.nimrecord.data.AppPreferences
import com.evvirio.nimrecord.system.openAppSettings
import com.evvirio.nimrecord.ui.common.CvCard
import com.evvirio.nimrecord.ui.theme.LocalCvBrand

/** A card with a warning icon and [message] in the brand's warning colour. */
@Composable
fun WarningCard(message: String) {
    val warning = LocalCvBrand.current.warning
    CvCard(containerColor = warning.copy(alpha = 0.12f)) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.WarningAmber, contentDescription = null, tint = warning)
            Text(message, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurface)
        }
    }
}

/** Points to the phone's own battery settings for the app, where a vendor may still stop it in the background. */
@Composable
fun WizardDontKillCard() {
    val context = LocalContext.current
    NavigationRow(
        icon = Icons.Filled.BatteryStd,
        title = stringResource(R.string.permission_battery_label),
        subtitle = stringResource(R.string.permission_battery_oem_hint),
        onClick = { openAppSettings(context) },
    )
}

/** The wizard's updates step: the update check switch, stored as it is flipped. */
@Composable
fun UpdatesStep() {
    val context = LocalContext.current
    val prefs = remember { AppPreferences(context) }
    var enabled by remember { mutableStateOf(prefs.isUpdateCheckEnabled) }
    CvCard {
        SettingsToggleRow(
            title = stringResource(R.string.settings_update_check_label),
            checked = enabled,
            onCheckedChange = { enabled = it; prefs.isUpdateCheckEnabled = it },
            description = stringResource(R.string.settings_update_check_description),
        )
    }
}
