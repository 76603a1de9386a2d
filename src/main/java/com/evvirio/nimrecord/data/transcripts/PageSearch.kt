package com.evvirio.nimrecord.data.transcripts

import java.util.Locale

/** Full-text search within one library page: the query SQLite's FTS gets and the excerpt a hit shows. */
object PageSearch {
    private const val BEFORE = 40
    private const val LENGTH = 120

    /** Where a row matched: the text around the first match, and its time in the recording. */
    data class Excerpt(val text: String, val atMs: Long)

    /** Each word of [query] as a quoted prefix term; null when there is no word. */
    internal fun ftsQuery(query: String): String? = query.split(Regex("\\s+"))
        .map { it.replace("\"", "") }
        .filter { it.isNotBlank() }
        .takeIf { it.isNotEmpty() }
        ?.joinToString(" ") { "\"$it*\"" }

    /** [text] cut around the first word of [query] it contains. */
    internal fun excerpt(text: String, query: String, atMs: Long): Excerpt {
        val lower = text.lowercase(Locale.ROOT)
        val at = query.split(Regex("\\s+")).filter { it.isNotBlank() }
            .map { lower.indexOf(it.lowercase(Locale.ROOT)) }.filter { it >= 0 }.minOrNull() ?: 0
        val from = (at - BEFORE).coerceAtLeast(0)
        val to = (from + LENGTH).coerceAtMost(text.length)
        val cut = (if (from > 0) "…" else "") + text.substring(from, to).trim() + (if (to < text.length) "…" else "")
        return Excerpt(cut, atMs)
    }
}
