/*
 * Shows a dialog for choosing a file-name template from FILE_NAME_TEMPLATE_PRESETS, with an
 * example of the resulting name under the picker. The choice lives only in this dialog's
 * remembered state and is passed out through onConfirm; Cancel and outside dismissal both call
 * onDismiss and discard it.
 */
package com.evvirio.nimrecord.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.evvirio.nimrecord.R
import com.evvirio.nimrecord.ui.theme.CallVaultTheme
import com.evvirio.nimrecord.utils.FILE_NAME_TEMPLATE_PRESETS
import com.evvirio.nimrecord.utils.fileNameTemplateExample
import com.evvirio.nimrecord.utils.presetForTemplateOrFirst

@Composable
fun FileNameFormatDialog(
    initialFormat: String,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Seeded from the template of the preset returned for initialFormat, so the state holds a
    // preset's template string. Because remember has no key, later changes to initialFormat do not
    // reset the selection while the dialog stays composed.
    var selectedTemplate by remember {
        mutableStateOf(initialFormat.presetForTemplateOrFirst().template)
    }
    // Rebuilt on every recomposition; each option's key is the raw template string, which is what
    // the picker matches against and what onConfirm returns.
    val options = FILE_NAME_TEMPLATE_PRESETS.map { preset ->
        OptionItem(
            key = preset.template,
            label = stringResource(preset.labelRes),
            description = stringResource(
                R.string.settings_file_name_template_example,
                preset.template.fileNameTemplateExample()
            )
        )
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(stringResource(R.string.settings_file_name_format))
        },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // If no option's key equals the selection, the first option is shown; first()
                // throws when the preset list is empty.
                val selected = options.firstOrNull { it.key == selectedTemplate } ?: options.first()
                M3DropdownField(
                    label = stringResource(R.string.settings_file_name_template_preset),
                    selected = selected,
                    options = options,
                    onSelected = { selectedTemplate = it.key }
                )
                // Reads selectedTemplate, so the example updates as soon as a new preset is
                // picked.
                Text(
                    text = stringResource(
                        R.string.settings_file_name_template_example,
                        selectedTemplate.fileNameTemplateExample()
                    ),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.primary
                )
                // The dialer hint only applies to the contact@phone template
                if (selectedTemplate == "{contact_name}@{phone_number}_{date_compact}") {
                    // Shown only on an exact string match, so the template must equal that literal
                    // character for character.
                    HonorDialerHint()
                }
            }
        },
        confirmButton = {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Cancel reuses onDismiss, so it behaves exactly like tapping outside the dialog.
                Button(
                    onClick = onDismiss,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.error,
                        contentColor = MaterialTheme.colorScheme.onError,
                    )
                ) {
                    Text(stringResource(R.string.common_cancel))
                }
                // Returns the template string, not the localized label.
                Button(onClick = { onConfirm(selectedTemplate) }) {
                    Text(stringResource(R.string.common_confirm))
                }
            }
        }
    )
}

@Preview(showBackground = true)
@Composable
private fun FileNameFormatDialogPreview() {
    CallVaultTheme(false) {
        // Seeded with the same template string the hint check compares against.
        FileNameFormatDialog(
            initialFormat = "{contact_name}@{phone_number}_{date_compact}",
            onConfirm = {},
            onDismiss = {}
        )
    }
}
