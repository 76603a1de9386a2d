package com.evvirio.nimrecord.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.evvirio.nimrecord.R
import com.evvirio.nimrecord.ui.common.CvCard
import com.evvirio.nimrecord.ui.common.HonorDialerHint
import com.evvirio.nimrecord.ui.common.M3DropdownField
import com.evvirio.nimrecord.ui.common.OptionItem
import com.evvirio.nimrecord.utils.FILE_NAME_TEMPLATE_PRESETS
import com.evvirio.nimrecord.utils.fileNameTemplateExample
import com.evvirio.nimrecord.utils.presetForTemplateOrFirst

@Composable
fun FileNameStep(
    template: String,
    settingsVersion: Int,
    onSelectTemplate: (String) -> Unit
) {
    val presetOptions = FILE_NAME_TEMPLATE_PRESETS.map { preset ->
        OptionItem(
            preset.template,
            stringResource(preset.labelRes),
            stringResource(R.string.settings_file_name_template_example, fileNameTemplateExample(preset.template))
        )
    }
    val preset = template.presetForTemplateOrFirst()
    Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        CvCard(contentPadding = PaddingValues(vertical = 8.dp)) {
            M3DropdownField(
                stringResource(R.string.settings_file_name_template_preset),
                presetOptions.find { it.key == preset.template } ?: presetOptions.first(),
                presetOptions,
                remember(onSelectTemplate) { { option -> onSelectTemplate(option.key) } }
            )
        }
        SettingsHint(stringResource(R.string.settings_file_name_template_example, fileNameTemplateExample(preset.template)))
        // Extra hint shown only for the contact@number template
        if (preset.template == "{contact_name}@{phone_number}_{date_compact}") {
            CvCard {
                HonorDialerHint(refreshKey = settingsVersion)
            }
        }
    }
}
