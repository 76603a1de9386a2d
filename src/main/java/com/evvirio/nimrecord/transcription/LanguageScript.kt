package com.evvirio.nimrecord.transcription

import java.lang.Character.UnicodeScript

/**
 * Expected writing-script per language. Unlisted languages count as [UnicodeScript.LATIN].
 */
object LanguageScript {
    /**
     * Keys match exactly, so a tag with a region or different case, such as "zh-TW", counts as
     * Latin.
     */
    private val NON_LATIN: Map<String, UnicodeScript> =
        mapOf(
            "he" to UnicodeScript.HEBREW,
            "ar" to UnicodeScript.ARABIC,
            "ru" to UnicodeScript.CYRILLIC,
            "uk" to UnicodeScript.CYRILLIC,
            "zh" to UnicodeScript.HAN,
            "el" to UnicodeScript.GREEK,
            "fa" to UnicodeScript.ARABIC,
        )

    /**
     * An empty or unknown tag yields LATIN.
     */
    fun of(language: String): UnicodeScript = NON_LATIN[language] ?: UnicodeScript.LATIN

    /** True when the tag has a non-Latin expected script. */
    fun isNonLatin(language: String): Boolean = language in NON_LATIN
}
