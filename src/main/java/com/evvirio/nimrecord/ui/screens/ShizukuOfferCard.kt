package com.evvirio.nimrecord.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.evvirio.nimrecord.R
import com.evvirio.nimrecord.data.PrivilegedMode
import com.evvirio.nimrecord.server.ShizukuStatus
import com.evvirio.nimrecord.ui.common.CvCard
import com.evvirio.nimrecord.ui.common.CvPrimaryButton
import com.evvirio.nimrecord.ui.common.CvSecondaryButton
import rikka.shizuku.Shizuku

/** Calls [onAnswer] whenever the user answers Shizuku's permission prompt. */
@Composable
fun OnShizukuPermissionAnswer(onAnswer: () -> Unit) {
    val current = rememberUpdatedState(onAnswer)
    DisposableEffect(Unit) {
        val listener = Shizuku.OnRequestPermissionResultListener { _, _ -> current.value() }
        runCatching { Shizuku.addRequestPermissionResultListener(listener) }
        onDispose { runCatching { Shizuku.removeRequestPermissionResultListener(listener) } }
    }
}

/** Offers Shizuku as the way to run the recorder, in the state [ShizukuOffer.from] gives. */
@Composable
fun ShizukuOfferCard(
    shizukuStatus: ShizukuStatus,
    privilegedMode: PrivilegedMode,
    onUse: () -> Unit,
    onDecline: () -> Unit,
    onRequest: () -> Unit,
) {
    val offer = ShizukuOffer.from(shizukuStatus, privilegedMode)
    CvCard {
        Text(stringResource(R.string.settings_shizuku_mode), style = MaterialTheme.typography.titleMedium)
        Text(
            stringResource(
                when (offer) {
                    ShizukuOffer.Fork -> R.string.shizuku_offer_body
                    ShizukuOffer.NotRunning -> R.string.settings_shizuku_not_running
                    ShizukuOffer.NeedsPermission -> R.string.settings_shizuku_no_permission
                    ShizukuOffer.Active -> R.string.settings_shizuku_ready
                },
            ),
            style = MaterialTheme.typography.bodyMedium,
        )
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            when (offer) {
                ShizukuOffer.Fork -> CvPrimaryButton(stringResource(R.string.shizuku_offer_use), onUse)
                ShizukuOffer.NeedsPermission -> CvPrimaryButton(stringResource(R.string.settings_shizuku_grant), onRequest)
                ShizukuOffer.NotRunning, ShizukuOffer.Active -> Unit
            }
            CvSecondaryButton(stringResource(R.string.shizuku_offer_decline), onDecline)
        }
    }
}
