package com.evvirio.nimrecord.system.storage

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MinDurationPolicyTest {
    @Test fun discardsOnlyKnownDurationsStrictlyBelowMinimum() {
        assertTrue(MinDurationPolicy.shouldDiscard(4_999, 5))
        assertFalse(MinDurationPolicy.shouldDiscard(5_000, 5))
        assertFalse(MinDurationPolicy.shouldDiscard(1_000, 0))
        assertFalse(MinDurationPolicy.shouldDiscard(0, 5))
    }
}
