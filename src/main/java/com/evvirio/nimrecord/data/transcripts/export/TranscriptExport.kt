package com.evvirio.nimrecord.data.transcripts.export

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Writes a library row (its summary, note and transcript) as the text of a [TranscriptFormat]. */
object TranscriptExport {

    /** One timed line of the transcript, with its speaker's name when it is known. */
    data class Line(val startMs: Long, val endMs: Long, val speaker: String?, val text: String)

    /** What a row exports; a null part is left out. [summary] is the stored summary document (JSON). */
    data class Row(
        val title: String,
        val summary: String? = null,
        val note: String? = null,
        val lines: List<Line>? = null,
        val language: String? = null,
        val model: String? = null,
    )

    fun render(row: Row, format: TranscriptFormat, labels: ExportLabels): String = when (format) {
        TranscriptFormat.SRT -> srt(row.lines.orEmpty())
        TranscriptFormat.TEXT -> document(row, labels, markdown = false)
        TranscriptFormat.MARKDOWN -> document(row, labels, markdown = true)
    }

    private fun document(row: Row, labels: ExportLabels, markdown: Boolean): String = buildString {
        fun heading(level: Int, text: String) {
            if (isNotEmpty()) append('\n')
            if (markdown) append("#".repeat(level)).append(' ')
            append(text).append('\n')
        }
        fun item(text: String) = append(if (markdown) "- " else "• ").append(text).append('\n')
        heading(1, row.title)
        row.language?.let { append("${labels.languageLabel}: $it\n") }
        row.model?.let { append("${labels.modelLabel}: $it\n") }
        row.summary?.let { document ->
            heading(2, labels.summaryTitle)
            val json = try { JSONObject(document) } catch (e: JSONException) { null }
            if (json == null) append(document.trim()).append('\n') else {
                json.optString("summary").takeIf { it.isNotBlank() }?.let { append(it.trim()).append('\n') }
                for ((key, title) in listOf(
                    "keyPoints" to labels.keyPoints, "decisions" to labels.decisions,
                    "actionItems" to labels.actionItems, "keyFacts" to labels.keyFacts,
                )) {
                    val items = json.optJSONArray(key)?.strings().orEmpty()
                    if (items.isEmpty()) continue
                    heading(3, title)
                    items.forEach(::item)
                }
            }
        }
        row.note?.takeIf { it.isNotBlank() }?.let { heading(2, labels.noteTitle); append(it.trim()).append('\n') }
        row.lines?.let { lines ->
            heading(2, labels.transcriptHeading)
            for (line in lines) {
                val who = line.speaker?.let { if (markdown) "**$it:** " else "$it: " }.orEmpty()
                append(if (markdown) "- `${clock(line.startMs)}` " else "[${clock(line.startMs)}] ").append(who)
                    .append(line.text.trim()).append('\n')
            }
        }
    }

    private fun srt(lines: List<Line>): String = buildString {
        lines.forEachIndexed { i, line ->
            append(i + 1).append('\n')
            append(srtTime(line.startMs)).append(" --> ").append(srtTime(line.endMs)).append('\n')
            line.speaker?.let { append(it).append(": ") }
            append(line.text.trim()).append("\n\n")
        }
    }

    private fun JSONArray.strings(): List<String> = (0 until length()).map { optString(it) }.filter { it.isNotBlank() }

    private fun clock(ms: Long): String {
        val s = ms / 1000
        return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%02d:%02d".format(s / 60, s % 60)
    }

    private fun srtTime(ms: Long): String =
        "%02d:%02d:%02d,%03d".format(ms / 3_600_000, ms / 60_000 % 60, ms / 1000 % 60, ms % 1000)
}
