package com.evvirio.nimrecord.ui.common

/** Keeps names of either direction (contact names, numbers) from reordering the text around them. */
object BidiText {
    private const val FIRST_STRONG_ISOLATE = '\u2068'
    private const val POP_DIRECTIONAL_ISOLATE = '\u2069'

    /** [text] wrapped in a first-strong isolate. */
    fun isolate(text: String): String = "$FIRST_STRONG_ISOLATE$text$POP_DIRECTIONAL_ISOLATE"
}
