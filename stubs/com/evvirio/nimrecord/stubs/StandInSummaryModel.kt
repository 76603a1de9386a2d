/*
 * STAND-IN for the summary language model: a GGUF model that llama.cpp runs on the phone, its output
 * held to the JSON grammar it is given (SummaryGrammar.JSON). No package served here runs such a
 * model and no weights can be had, so this reads the plain stand-in model file the model host serves
 * (StandInModelHost: a header line `NIMRECORD STAND-IN MODEL <fileName>`), refusing any other file,
 * and writes the document from the transcript's own sentences, in the keys, order and bounds the
 * grammar's rules give: the first sentence is the intent, each pass's lead sentence joins the
 * summary, sentences with figures are key facts, with a commitment action items, with an agreement
 * decisions, and the other long ones key points. It writes in the transcript's words whatever
 * language is asked. It checks for an abort before each sentence.
 */
package com.evvirio.nimrecord.stubs

import java.io.File
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

class StandInSummaryModel private constructor() {

    /**
     * One pass: the document [previous] (null on the first pass) refined with [transcript], as
     * [grammar] lays it out; null when [isAborted] turns true.
     */
    fun complete(previous: String?, transcript: String, language: String, grammar: String, isAborted: () -> Boolean): String? {
        val rules = grammar.lines().associate { it.substringBefore("::=").trim() to it.substringAfter("::=").trim() }
        val keys = KEY.findAll(rules.getValue("root")).map { it.groupValues[1] to it.groupValues[2] }.toList()
        val itemChars = bound(rules.getValue("item"))
        val summaryChars = bound(rules.getValue("summary"))
        val listItems = LIST_MORE.find(rules.getValue("array"))!!.groupValues[1].toInt() + 1
        val before = previous?.let(::JSONObject)
        val texts = keys.associate { (key, _) -> key to (before?.optJSONArray(key)?.let { a -> List(a.length()) { a.getString(it) } }?.toMutableList() ?: mutableListOf()) }
        val sentences = SENTENCE_END.split(transcript).map { it.trim() }.filter { it.isNotEmpty() }
        var intent = before?.optString("intent").orEmpty()
        var summary = before?.optString("summary").orEmpty()
        for ((i, sentence) in sentences.withIndex()) {
            if (isAborted()) return null
            val item = sentence.take(itemChars)
            if (intent.isEmpty()) intent = item
            if (i == 0 && summary.length + 1 + sentence.length <= summaryChars) summary = "$summary $sentence".trim()
            val list = when {
                sentence.any { it.isDigit() } -> "keyFacts"
                ACTION.containsMatchIn(sentence) -> "actionItems"
                DECISION.containsMatchIn(sentence) -> "decisions"
                sentence.split(' ').size >= KEY_POINT_WORDS -> "keyPoints"
                else -> null
            }
            list?.let(texts::get)?.let { if (it.size < listItems && item !in it) it += item }
        }
        val document = JSONObject()
        for ((key, rule) in keys) {
            when (rule) {
                "array" -> document.put(key, JSONArray(texts.getValue(key)))
                else -> document.put(key, (if (key == "intent") intent else summary).take(if (rule == "summary") summaryChars else itemChars))
            }
        }
        return document.toString()
    }

    companion object {
        private const val HEADER = "NIMRECORD STAND-IN MODEL "
        private const val KEY_POINT_WORDS = 6
        private val KEY = Regex("""\\"(\w+)\\":" ws (\w+)""")
        private val LIST_MORE = Regex("""item\)\{0,(\d+)}""")
        private val SENTENCE_END = Regex("""(?<=[.!?])\s+|\n+""")
        private val ACTION = Regex("""\b(will|need to|have to|must|please|send|call back)\b""", RegexOption.IGNORE_CASE)
        private val DECISION = Regex("""\b(decided|agreed|agree|settled|go with|chose)\b""", RegexOption.IGNORE_CASE)

        private fun bound(rule: String): Int = Regex("""char\{0,(\d+)}""").find(rule)!!.groupValues[1].toInt()

        /** Loads the model in [file]; fails when it is not a stand-in model file of that name. */
        fun load(file: File): StandInSummaryModel {
            val header = file.inputStream().use { it.readNBytes(HEADER.length + file.name.length + 1) }.decodeToString()
            if (header != "$HEADER${file.name}\n") throw IOException("${file.name} is not a summary model")
            return StandInSummaryModel()
        }
    }
}
