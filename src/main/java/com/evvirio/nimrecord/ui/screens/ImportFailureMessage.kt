package com.evvirio.nimrecord.ui.screens

import androidx.annotation.StringRes

/** A refused import's message: its string and the arguments to format it with. */
data class ImportFailureMessage(@StringRes val res: Int, val args: List<FailureArg>)

/** One argument of an [ImportFailureMessage]: plain text, or a string resource resolved when shown. */
sealed interface FailureArg {
    data class Text(val text: String) : FailureArg

    data class Res(@StringRes val res: Int) : FailureArg
}
