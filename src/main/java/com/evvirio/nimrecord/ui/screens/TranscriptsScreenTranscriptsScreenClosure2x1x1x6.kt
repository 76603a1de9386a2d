/*
 * Each call forwards to the captured TranscribingPillState, so results follow that state's current
 * percentFor answer rather than a snapshot.
 */
package com.evvirio.nimrecord.ui.screens

import com.evvirio.nimrecord.ui.common.TranscribingPillState

/** Bound reference to [TranscribingPillState.percentFor]. */
internal class TranscriptsScreenTranscriptsScreenClosure2x1x1x6(
    private val receiver: TranscribingPillState,
) : (String) -> Int {
    override fun invoke(displayName: String): Int = receiver.percentFor(displayName)
}
