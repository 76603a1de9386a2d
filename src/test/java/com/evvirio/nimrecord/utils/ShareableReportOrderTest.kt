package com.evvirio.nimrecord.utils

import org.junit.Assert.assertEquals
import org.junit.Test

class ShareableReportOrderTest {
    @Test fun sortsByTimestampPrefixOnlyKeepingSameTimeLinesInOrder() {
        val lines = listOf(
            "2024-01-15 10:00:00.200 Z first",
            "2024-01-15 10:00:00.100 B second",
            "2024-01-15 10:00:00.100 A third",
        )
        assertEquals(listOf(lines[1], lines[2], lines[0]), lines.sortedWith(ShareableReportOrder()))
    }
}
