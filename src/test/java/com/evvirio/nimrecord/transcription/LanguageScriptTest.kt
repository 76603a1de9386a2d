package com.evvirio.nimrecord.transcription

import java.lang.Character.UnicodeScript
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LanguageScriptTest {
    @Test fun listedLanguagesMapToTheirScriptAndOthersToLatin() {
        assertEquals(UnicodeScript.ARABIC, LanguageScript.of("fa"))
        assertEquals(UnicodeScript.CYRILLIC, LanguageScript.of("uk"))
        assertEquals(UnicodeScript.LATIN, LanguageScript.of("de"))
        assertTrue(LanguageScript.isNonLatin("he"))
        assertFalse(LanguageScript.isNonLatin("en"))
    }
}
