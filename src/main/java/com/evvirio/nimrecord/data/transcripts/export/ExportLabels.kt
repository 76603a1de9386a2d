package com.evvirio.nimrecord.data.transcripts.export

/** The localized headings of a shared or saved transcript, summary and note. */
data class ExportLabels(
    val summaryTitle: String,
    val noteTitle: String,
    val transcriptHeading: String,
    val keyPoints: String,
    val decisions: String,
    val actionItems: String,
    val keyFacts: String,
    val languageLabel: String,
    val modelLabel: String,
)
