package com.evvirio.nimrecord.utils

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SetupJournalPolicyTest {
    @Test fun recordsOnlyAllowlistedTagsWhileOpenAndBelowLimit() {
        val max = SetupJournalPolicy.MAX_BYTES
        assertTrue(SetupJournalPolicy.shouldRecord("CV:Grants", isClosed = false, bytesWritten = max - 1))
        assertFalse(SetupJournalPolicy.shouldRecord("CV:Grants", isClosed = false, bytesWritten = max))
        assertFalse(SetupJournalPolicy.shouldRecord("CV:Grants", isClosed = true, bytesWritten = 0))
        assertFalse(SetupJournalPolicy.shouldRecord("CV:Player", isClosed = false, bytesWritten = 0))
    }
}
