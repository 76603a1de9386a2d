package com.evvirio.nimrecord.summary

/**
 * Which language a summary must be written in.
 */
object SummaryLanguage {

    // The fallback chain's final rung, used when the device language is blank.
    private const val FINAL_FALLBACK = "en"

    /** Too little text to tell scripts apart from a stray name. */
    private const val MINIMUM_LETTERS = 3

    /**
     * Picks the language a summary is written in.
     *
     * [chosen] is a user's explicit choice and always wins. Otherwise the order
     * is: the transcript's language, then what transcription was asked for,
     * then the script the transcript is written in, then the device locale.
     */
    fun resolve(
        chosen: String?,
        transcriptionSetting: String?,
        transcriptLanguage: String?,
        transcriptText: String,
        deviceLanguage: String,
    ): String = chosen
        ?: transcriptLanguage
        ?: transcriptionSetting
        ?: scriptOf(transcriptText)
        ?: deviceLanguage.normalised().ifBlank { FINAL_FALLBACK }

    /**
     * Some languages are still reported under their withdrawn ISO 639 codes;
     * these map them to the current ones.
     */
    private val LEGACY_LANGUAGE_CODES = mapOf(
        "iw" to "he", // Hebrew
        "in" to "id", // Indonesian
        "ji" to "yi", // Yiddish
    )

    /**
     * Codes not in the map pass through unchanged. Only the device language is normalised; the
     * other inputs are returned as given.
     */
    private fun String.normalised(): String = LEGACY_LANGUAGE_CODES[this] ?: this

    /**
     * What the text is written in, read from the Unicode block its characters
     * sit in, or null where block detection has nothing to say and the caller
     * should fall back.
     *
     * The block with the most characters wins, provided it has at least
     * [MINIMUM_LETTERS]. Arabic script is then told apart from Persian, and
     * Cyrillic from Ukrainian, by their distinctive letters.
     */
    fun scriptOf(text: String): String? {
        val count = mutableMapOf<String, Int>()
        for (ch in text) {
            // This is a UTF-16 unit, so characters outside the Basic Multilingual Plane arrive as
            // surrogates and match no range below.
            val cp = ch.code
            val lang = when {
                cp in 0x0590..0x05FF -> "he"
                cp in 0x0600..0x06FF -> "ar"
                cp in 0x0750..0x077F -> "ar"
                cp in 0x0400..0x04FF -> "ru"
                cp in 0x0370..0x03FF -> "el"
                cp in 0x1F00..0x1FFF -> "el"
                cp in 0x4E00..0x9FFF -> "zh"
                else -> null
            }
            if (lang != null) count[lang] = (count[lang] ?: 0) + 1
        }
        // Empty text, or text with no character in any range, gives null. On a tie the first block
        // met in the text wins, because the map keeps insertion order.
        val entry = count.maxByOrNull { it.value } ?: return null
        val lang = entry.key
        // A three-letter word such as "мир" is enough, but a two-letter one returns null.
        if (entry.value < MINIMUM_LETTERS) return null
        // The block alone cannot tell Farsi from Arabic, nor Ukrainian from
        // Russian; the transcript's own letters settle it.
        return when {
            // Equal counts, including none of either kind, keep the block's own code.
            lang == "ar" && writesPersian(text) -> "fa"
            lang == "ru" && writesUkrainian(text) -> "uk"
            else -> lang
        }
    }

    // Persian letters that have no place in Arabic prose, and the Arabic ones a
    // Persian writer does not use.
    private const val PERSIAN_ONLY = "\u067e\u0686\u0698\u06af\u06cc\u06a9"
    private const val ARABIC_ONLY = "\u064a\u0643\u0629"
    // Ukrainian letters with no place in Russian prose, and the Russian ones a
    // Ukrainian speaker never writes.
    private const val UKRAINIAN_ONLY = "\u0456\u0457\u0454\u0491\u0406\u0407\u0404\u0490"
    private const val RUSSIAN_ONLY = "\u044b\u044d\u044a\u0451\u042b\u042d\u042a\u0401"

    /**
     * Ukrainian has letters Russian lacks and Russian has letters Ukrainian
     * lacks, so the text is Ukrainian when it holds more of the former.
     */
    private fun writesUkrainian(text: String): Boolean {
        // The count must be strictly greater, so two Ukrainian-only letters against two
        // Russian-only ones stays Russian.
        val u = text.count { it in UKRAINIAN_ONLY }
        val r = text.count { it in RUSSIAN_ONLY }
        return u > r
    }

    /**
     * Persian counterpart of [writesUkrainian]: more Persian-only letters than
     * Arabic-only ones means Persian.
     */
    private fun writesPersian(text: String): Boolean {
        val p = text.count { it in PERSIAN_ONLY }
        val a = text.count { it in ARABIC_ONLY }
        return p > a
    }
}
