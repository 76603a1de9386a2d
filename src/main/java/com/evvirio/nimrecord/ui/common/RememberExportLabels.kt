package com.evvirio.nimrecord.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.evvirio.nimrecord.R
import com.evvirio.nimrecord.data.transcripts.export.ExportLabels

/**
 * Builds the localized [ExportLabels] from string resources.
 */
@Composable
fun rememberExportLabels(): ExportLabels =
    ExportLabels(
        stringResource(R.string.summary_card_title),
        stringResource(R.string.playback_note_title),
        stringResource(R.string.export_heading_transcript),
        stringResource(R.string.summary_card_key_points),
        stringResource(R.string.summary_card_decisions),
        stringResource(R.string.summary_card_actions),
        stringResource(R.string.summary_card_facts),
        stringResource(R.string.transcription_language_label),
        stringResource(R.string.transcription_model_label)
    )
