package com.evvirio.nimrecord.ui.common

import androidx.annotation.StringRes
import com.evvirio.nimrecord.R
import com.evvirio.nimrecord.data.TranscriptionMode
import com.evvirio.nimrecord.transcription.model.TranscriptionModel

/** Display names of the transcription choices. */
object TranscriptionLabels {
    /** The spoken languages offered; null is automatic detection. */
    val LANGUAGE_OPTIONS: List<String?> = listOf(null, "en", "de", "fr", "es", "it", "nl", "pt", "pl", "ru", "tr", "ja", "zh")

    /** How many recordings one automatic run takes; 0 is no limit. */
    val BATCH_LIMIT_OPTIONS: List<Int> = listOf(5, 10, 25, 50, 0)

    @StringRes
    fun titleOf(model: TranscriptionModel): Int = when (model) {
        TranscriptionModel.TINY -> R.string.transcription_model_tiny
        TranscriptionModel.BASE -> R.string.transcription_model_base
        TranscriptionModel.SMALL -> R.string.transcription_model_small
    }

    @StringRes
    fun titleOf(mode: TranscriptionMode): Int = when (mode) {
        TranscriptionMode.MANUAL -> R.string.transcription_mode_manual
        TranscriptionMode.AFTER_EACH_CALL -> R.string.transcription_mode_after_each_call
        TranscriptionMode.AUTOMATIC -> R.string.transcription_mode_automatic
    }

    @StringRes
    fun languageOf(code: String?): Int = when (code) {
        "en" -> R.string.language_en
        "de" -> R.string.language_de
        "fr" -> R.string.language_fr
        "es" -> R.string.language_es
        "it" -> R.string.language_it
        "nl" -> R.string.language_nl
        "pt" -> R.string.language_pt
        "pl" -> R.string.language_pl
        "ru" -> R.string.language_ru
        "tr" -> R.string.language_tr
        "ja" -> R.string.language_ja
        "zh" -> R.string.language_zh
        else -> R.string.language_auto
    }

    /** (key, label) pairs with automatic detection first and the languages by label. */
    fun sortLanguageOptions(options: List<Pair<String, String>>): List<Pair<String, String>> =
        options.filter { it.first == "auto" } + options.filter { it.first != "auto" }.sortedBy { it.second }
}
