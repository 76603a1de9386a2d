package com.evvirio.nimrecord.summary

import org.json.JSONObject

/** A stored summary, read from the JSON document that [SummaryGrammar.JSON] lays out. */
data class SummaryDocument(
    val intent: String,
    val summary: String,
    val keyPoints: List<String>,
    val decisions: List<String>,
    val actionItems: List<String>,
    val keyFacts: List<String>,
) {
    /** Every text of the summary, one a line, for full-text search. */
    val searchText: String
        get() = (listOf(intent, summary) + keyPoints + decisions + actionItems + keyFacts)
            .filter { it.isNotBlank() }
            .joinToString("\n")

    companion object {
        /** The summary [json] holds, or null when it is not a summary document. */
        fun parse(json: String): SummaryDocument? = runCatching {
            val root = JSONObject(json)
            fun list(key: String): List<String> = root.getJSONArray(key).let { a -> List(a.length()) { a.getString(it) } }
            SummaryDocument(
                root.getString("intent"),
                root.getString("summary"),
                list("keyPoints"),
                list("decisions"),
                list("actionItems"),
                list("keyFacts"),
            )
        }.getOrNull()
    }
}
