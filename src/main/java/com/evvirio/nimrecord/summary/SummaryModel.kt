package com.evvirio.nimrecord.summary

import com.evvirio.nimrecord.transcription.model.DownloadableModel

/** The language model that writes call summaries, as the model host serves it. */
enum class SummaryModel(
    override val id: String,
    override val fileName: String,
    override val sizeBytes: Long,
    override val sha256: String,
    /** About how much memory a summary run takes with this model loaded. */
    val peakMemoryBytes: Long,
) : DownloadableModel {
    COMPACT("summary", "summary-model.gguf", 6_300_000L, "2d919023753e8645615ab84362d1c064da94d3fa6f116b2156b6ff27d2a4343e", 9_000_000L),
    ;

    companion object {
        val DEFAULT: SummaryModel = COMPACT
    }
}
