package com.evvirio.nimrecord.ui.screens

import androidx.annotation.StringRes

/** Which call sources are recorded. */
enum class CallsWhich { PHONE_AND_APP, PHONE_ONLY, APP_ONLY, NONE }

/** The "calls to record" header: the sources, and the directions when phone calls are recorded. */
internal data class CallsToRecordSummary(val which: CallsWhich, val direction: RecordingSummary?)

/** How many of the available switches are on. */
data class CountSummary(val on: Int, val total: Int)

/** One switch as a summary counts it. */
data class SwitchSummaryInput(val isOn: Boolean, val isAvailable: Boolean)

/** A change that deletes recordings, held until the user confirms [messageRes]. */
data class PendingDestructiveChange(@StringRes val messageRes: Int, val apply: () -> Unit)
