package com.evvirio.nimrecord.summary

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SummaryGrammarTest {
    private val rules: Map<String, String> = SummaryGrammar.JSON.lines().filter { it.isNotBlank() }
        .associate { line -> line.substringBefore("::=").trim() to line.substringAfter("::=").trim() }

    private fun refs(body: String): Set<String> =
        Regex("""[a-zA-Z]+""").findAll(Regex(""""(?:\\.|[^"\\])*"|\[(?:\\.|[^\]\\])*]""").replace(body, " "))
            .map { it.value }.toSet()

    @Test fun everyReferencedRuleIsDefinedAndNoRuleRecurses() {
        fun reach(name: String, seen: Set<String>): Unit = refs(rules.getValue(name)).forEach {
            assertTrue("undefined rule $it", it in rules)
            assertTrue("rule $it recurses", it !in seen)
            reach(it, seen + it)
        }
        reach("root", setOf("root"))
    }

    @Test fun repetitionsStayBoundedAndArraysHoldAtMostMaxItems() {
        Regex("""\{(\d+),(\d+)}""").findAll(SummaryGrammar.JSON).forEach {
            val (min, max) = it.destructured
            assertTrue(it.value, min.toInt() <= max.toInt() && max.toInt() <= 2000)
        }
        val more = Regex("""item \(ws "," ws item\)\{0,(\d+)}""").find(rules.getValue("array"))!!.groupValues[1]
        assertEquals(SummaryGrammar.MAX_LIST_ITEMS, more.toInt() + 1)
    }

    @Test fun rootEmitsTheContractKeysInOrder() {
        assertEquals(
            listOf("intent", "summary", "keyPoints", "decisions", "actionItems", "keyFacts"),
            Regex("""\\"(\w+)\\":""").findAll(rules.getValue("root")).map { it.groupValues[1] }.toList(),
        )
    }
}
