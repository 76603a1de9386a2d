package com.evvirio.nimrecord.ui.common

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import com.evvirio.nimrecord.R
import com.evvirio.nimrecord.summary.SummaryModel
import com.evvirio.nimrecord.ui.screens.summaryRequirementsText

/** States what [model] needs before it is downloaded or imported; [onProceed] gets the "don't ask again" choice. */
@Composable
fun SummaryRequirementsDialog(
    model: SummaryModel,
    onDismiss: () -> Unit,
    onProceed: (dontAskAgain: Boolean) -> Unit,
) {
    var dontAskAgain by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.summary_requirements_title)) },
        text = {
            Column {
                Text(summaryRequirementsText(model))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = dontAskAgain, onCheckedChange = { dontAskAgain = it })
                    Text(stringResource(R.string.summary_requirements_dont_ask))
                }
            }
        },
        confirmButton = { TextButton(onClick = { onProceed(dontAskAgain) }) { Text(stringResource(R.string.general_continue)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.general_cancel)) } },
    )
}
