package com.evvirio.nimrecord.ui.common

import androidx.annotation.StringRes
import com.evvirio.nimrecord.R
import com.evvirio.nimrecord.transcription.model.TranscriptionModel

/** Display names of the transcription choices. */
object TranscriptionLabels {
    @StringRes
    fun titleOf(model: TranscriptionModel): Int = when (model) {
        TranscriptionModel.TINY -> R.string.transcription_model_tiny
        TranscriptionModel.BASE -> R.string.transcription_model_base
        TranscriptionModel.SMALL -> R.string.transcription_model_small
    }
}
