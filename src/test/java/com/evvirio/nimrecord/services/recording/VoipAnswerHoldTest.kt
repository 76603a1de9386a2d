package com.evvirio.nimrecord.services.recording

import com.evvirio.nimrecord.services.recording.VoipAnswerHold.Decision.HOLD
import com.evvirio.nimrecord.services.recording.VoipAnswerHold.Decision.RELEASE
import com.evvirio.nimrecord.services.recording.VoipAnswerHold.MAX_HOLD_MS
import com.evvirio.nimrecord.services.recording.VoipAnswerHold.NOTIFICATION_GRACE_MS
import com.evvirio.nimrecord.services.recording.VoipAnswerHold.decide
import org.junit.Assert.assertEquals
import org.junit.Test

class VoipAnswerHoldTest {

    @Test
    fun hardCeilingReleasesEvenWhileRinging() {
        assertEquals(HOLD, decide(0, MAX_HOLD_MS - 1, seenRinging = true))
        assertEquals(RELEASE, decide(0, MAX_HOLD_MS, seenRinging = true))
    }

    @Test
    fun answeredReleasesEvenAfterRinging() {
        assertEquals(RELEASE, decide(1, 0, seenRinging = true))
    }

    @Test
    fun ringingSeenKeepsHoldingWhateverTheState() {
        assertEquals(HOLD, decide(-1, 60_000, seenRinging = true))
        assertEquals(HOLD, decide(null, 60_000, seenRinging = true))
    }

    @Test
    fun unansweredHoldsWithoutRinging() {
        assertEquals(HOLD, decide(0, 60_000, seenRinging = false))
    }

    @Test
    fun unreadableStateHoldsOnlyWithinGrace() {
        assertEquals(HOLD, decide(-2, NOTIFICATION_GRACE_MS - 1, seenRinging = false))
        assertEquals(RELEASE, decide(-2, NOTIFICATION_GRACE_MS, seenRinging = false))
    }

    @Test
    fun noTimerOrNoAnswerReleasesAtOnce() {
        assertEquals(RELEASE, decide(-1, 0, seenRinging = false))
        assertEquals(RELEASE, decide(null, 0, seenRinging = false))
    }
}
