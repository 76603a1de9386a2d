package com.evvirio.nimrecord.summary

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SummaryLanguageTest {
    private val hebrew = "\u05e9\u05dc\u05d5\u05dd \u05e2\u05d5\u05dc\u05dd"

    @Test fun resolveFollowsTheFallbackChain() {
        assertEquals("de", SummaryLanguage.resolve("de", "fr", "es", hebrew, "it"))
        assertEquals("es", SummaryLanguage.resolve(null, "fr", "es", hebrew, "it"))
        assertEquals("fr", SummaryLanguage.resolve(null, "fr", null, hebrew, "it"))
        assertEquals("he", SummaryLanguage.resolve(null, null, null, hebrew, "it"))
        assertEquals("it", SummaryLanguage.resolve(null, null, null, "hello", "it"))
        assertEquals("he", SummaryLanguage.resolve(null, null, null, "hello", "iw"))
        assertEquals("id", SummaryLanguage.resolve(null, null, null, "", "in"))
        assertEquals("en", SummaryLanguage.resolve(null, null, null, "", ""))
    }

    @Test fun scriptIsTheDominantBlockWithEnoughLetters() {
        assertEquals("he", SummaryLanguage.scriptOf("Meeting with $hebrew"))
        assertEquals("zh", SummaryLanguage.scriptOf("\u4f60\u597d\u4e16\u754c"))
        assertEquals("el", SummaryLanguage.scriptOf("\u03b1\u03b2\u03b3"))
        // 3 Greek vs 4 Cyrillic letters
        assertEquals("ru", SummaryLanguage.scriptOf("\u03b1\u03b2\u03b3 \u0434\u043e\u043c\u0430"))
        assertNull(SummaryLanguage.scriptOf("ok \u05e9\u05dd"))
        assertNull(SummaryLanguage.scriptOf("plain latin text"))
    }

    @Test fun distinctiveLettersSplitPersianFromArabicAndUkrainianFromRussian() {
        assertEquals("fa", SummaryLanguage.scriptOf("\u0627\u06cc\u0646 \u06cc\u06a9 \u06a9\u062a\u0627\u0628"))
        assertEquals("ar", SummaryLanguage.scriptOf("\u0645\u062f\u064a\u0646\u0629 \u0643\u0628\u064a\u0631\u0629"))
        assertEquals("uk", SummaryLanguage.scriptOf("\u043f\u0440\u0438\u0432\u0456\u0442 \u0457\u0436\u0430\u043a"))
        assertEquals("ru", SummaryLanguage.scriptOf("\u043c\u044b \u0437\u0434\u0435\u0441\u044c"))
        assertEquals("ru", SummaryLanguage.scriptOf("\u043f\u0440\u0438\u0432\u0435\u0442"))
    }
}
