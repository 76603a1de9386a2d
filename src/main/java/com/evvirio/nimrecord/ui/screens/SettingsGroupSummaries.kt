package com.evvirio.nimrecord.ui.screens

/** Separator used between summary fragments: a word space, an interpunct, word space. */
internal const val SUMMARY_SEPARATOR = " · "

/** Collapses the recording switches into one [RecordingSummary]. */
internal fun recordingSummary(
    isCarrierOn: Boolean,
    isIncomingOn: Boolean,
    isOutgoingOn: Boolean
): RecordingSummary = when {
    // Carrier off overrides both direction switches.
    !isCarrierOn -> RecordingSummary.OFF
    isIncomingOn && isOutgoingOn -> RecordingSummary.BOTH
    isIncomingOn -> RecordingSummary.INCOMING_ONLY
    isOutgoingOn -> RecordingSummary.OUTGOING_ONLY
    else -> RecordingSummary.MANUAL_ONLY
}

/** Counts the switched-on switches among the available ones. */
internal fun countSummary(switches: List<SwitchSummaryInput>): CountSummary {
    // Unavailable switches count toward neither number. For example, three switches where one is
    // unavailable but on and one is available and on give 1 of 2.
    val usable = switches.filter { it.isAvailable }
    return CountSummary(usable.count { it.isOn }, usable.size)
}

/** Joins the non-blank [parts] with [SUMMARY_SEPARATOR]. */
internal fun joinSummary(parts: List<String?>): String =
    parts.filter { !it.isNullOrBlank() }.joinToString(SUMMARY_SEPARATOR)

/** Which call sources are recorded, plus the direction summary when phone calls are. */
internal fun callsToRecordSummary(
    isPhoneOn: Boolean,
    isAppOn: Boolean,
    isIncomingOn: Boolean,
    isOutgoingOn: Boolean
): CallsToRecordSummary {
    val which = when {
        isPhoneOn && isAppOn -> CallsWhich.PHONE_AND_APP
        isPhoneOn -> CallsWhich.PHONE_ONLY
        isAppOn -> CallsWhich.APP_ONLY
        else -> CallsWhich.NONE
    }
    // Passing true for the carrier means direction is never OFF here. With neither direction on it
    // is MANUAL_ONLY, and it is null when phone calls are off.
    val direction = if (isPhoneOn) recordingSummary(true, isIncomingOn, isOutgoingOn) else null
    return CallsToRecordSummary(which, direction)
}

/** Number of rules that are on. */
internal fun activeRuleCount(rules: List<Boolean>): Int = rules.count { it }

/** Formats [hour] and [minute] as zero-padded HH:MM. */
internal fun clockTime(hour: Int, minute: Int): String =
    hour.toString().padStart(2, '0') + ":" + minute.toString().padStart(2, '0')
