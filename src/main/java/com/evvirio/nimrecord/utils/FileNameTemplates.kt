package com.evvirio.nimrecord.utils

import com.evvirio.nimrecord.R

/** The file-name formats offered; the first is the app's default. */
val FILE_NAME_TEMPLATE_PRESETS: List<FileNameTemplatePreset> = listOf(
    FileNameTemplatePreset(R.string.file_name_preset_date_time_contact, "{date}_{time}_{contact}"),
    FileNameTemplatePreset(R.string.file_name_preset_contact_date_time, "{contact}_{date}_{time}"),
    FileNameTemplatePreset(R.string.file_name_preset_contact_at_number, "{contact_name}@{phone_number}_{date_compact}"),
)

private val EXAMPLE_VALUES = linkedMapOf(
    "{contact_name}" to "Anna Smith",
    "{phone_number}" to "+15550123",
    "{date_compact}" to "20260314094105",
    "{contact}" to "Anna Smith",
    "{date}" to "20260314",
    "{time}" to "094105.250",
)

/** The preset of this template, or the first preset when it is none of them. */
fun String.presetForTemplateOrFirst(): FileNameTemplatePreset =
    FILE_NAME_TEMPLATE_PRESETS.firstOrNull { it.template == this } ?: FILE_NAME_TEMPLATE_PRESETS.first()

/** A recording's file name under this template, for a sample call. */
fun String.fileNameTemplateExample(): String =
    EXAMPLE_VALUES.entries.fold(this) { name, (token, value) -> name.replace(token, value) } + ".m4a"
