package com.evvirio.nimrecord.data.transcripts

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class TagNameTest {
    @Test fun canonicalTrimsCollapsesAndClamps() {
        assertEquals("Family trip", TagName.canonical("  Family \t\n trip "))
        assertNull(TagName.canonical(" \n "))
        val long = "a".repeat(31) + " xyz"
        assertEquals("a".repeat(31), TagName.canonical(long))
        assertEquals(TagName.MAX_LENGTH, TagName.canonical("b".repeat(40))!!.length)
    }

    @Test fun existingSpellingWinsIgnoringCase() {
        assertEquals("Work", TagName.canonical("  WORK ", listOf("home", "Work")))
        assertEquals("X".repeat(31), TagName.canonical("x".repeat(31) + " yz", listOf("X".repeat(31))))
    }

    @Test fun matchesComparesCanonicalForm() {
        assertTrue(TagName.matches(" family   TRIP ", "Family trip"))
        assertFalse(TagName.matches("   ", ""))
    }
}
