package com.evvirio.nimrecord.data.merge

import org.junit.Assert.assertEquals
import org.junit.Test

class MergeNamingTest {
    @Test fun millisSuffixIsBumpedAndWraps() {
        assertEquals("Call_20240115_101530.999", MergeNaming.bumpedStem("Call_20240115_101530.998", 1))
        assertEquals("Call_20240115_101530.001", MergeNaming.bumpedStem("Call_20240115_101530.998", 3))
        assertEquals("rec_20240115_101530.125_John", MergeNaming.bumpedStem("rec_20240115_101530.123_John", 2))
    }

    @Test fun honorTimestampIsBumpedInSecondsAcrossDayBoundary() {
        assertEquals("Mom@+15551234_20240116000001", MergeNaming.bumpedStem("Mom@+15551234_20240115235959", 2))
    }

    @Test fun anythingElseGetsCounterAppended() {
        assertEquals("meeting_2", MergeNaming.bumpedStem("meeting", 2))
        assertEquals("x@y_20241345000000_1", MergeNaming.bumpedStem("x@y_20241345000000", 1))
        assertEquals("120240115_101530.123_1", MergeNaming.bumpedStem("120240115_101530.123", 1))
    }
}
