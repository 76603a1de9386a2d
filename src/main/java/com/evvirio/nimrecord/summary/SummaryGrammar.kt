package com.evvirio.nimrecord.summary

/**
 * The summary output contract expressed as a llama.cpp GBNF grammar: one flat
 * JSON object with fixed keys, each value a bounded string or a bounded list of
 * bounded strings. No rule recurses.
 */
object SummaryGrammar {

    /** Most items a single list in the output may hold. */
    const val MAX_LIST_ITEMS = 8

    /**
     * Longest string the summary value may hold, four times [MAX_ITEM_CHARS]. As a const it is
     * inlined into the grammar text, so declaring it after JSON would not matter. Its char{0,1200}
     * repetition is the largest count in the grammar.
     */
    private const val MAX_SUMMARY_CHARS = 1200

    // Longest string the intent or a single list item may hold.
    private const val MAX_ITEM_CHARS = 300

    /**
     * The grammar text. An array is the first item plus up to
     * MAX_LIST_ITEMS - 1 more, so it never exceeds [MAX_LIST_ITEMS] items.
     */
    val JSON: String = """
        root ::= "{" ws "\"intent\":" ws item "," ws "\"summary\":" ws summary "," ws "\"keyPoints\":" ws array "," ws "\"decisions\":" ws array "," ws "\"actionItems\":" ws array "," ws "\"keyFacts\":" ws array ws "}"
        array ::= "[" ws (item (ws "," ws item){0,${MAX_LIST_ITEMS - 1}})? ws "]"
        summary ::= "\"" char{0,$MAX_SUMMARY_CHARS} "\""
        item ::= "\"" char{0,$MAX_ITEM_CHARS} "\""
        char ::= [^"\\\x00-\x1F] | "\\" (["\\/bfnrt] | "u" hex hex hex hex)
        hex ::= [0-9a-fA-F]
        ws ::= [ \t\n]{0,$MAX_WS}
    """.trimIndent()

    /**
     * How much whitespace may stand between two tokens of the output. It is a
     * {n,m} repetition, so it is kept small.
     */
    private const val MAX_WS = 20

    /** Upper bound for any {n,m} repetition count in the grammar. */
    private const val REPETITION_CEILING = 2000
}
