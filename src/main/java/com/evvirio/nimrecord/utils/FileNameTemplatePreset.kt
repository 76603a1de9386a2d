/*
 * Pairs a string-resource label ID with its file-name template text.
 */
package com.evvirio.nimrecord.utils

import androidx.annotation.StringRes

data class FileNameTemplatePreset(
    @param:StringRes val labelRes: Int,
    val template: String,
)
