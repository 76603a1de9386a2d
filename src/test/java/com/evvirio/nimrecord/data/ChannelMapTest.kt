package com.evvirio.nimrecord.data

import com.evvirio.nimrecord.data.ChannelMap.A_IS_FAR
import com.evvirio.nimrecord.data.ChannelMap.B_IS_FAR
import com.evvirio.nimrecord.data.ChannelMap.UNKNOWN
import org.junit.Assert.assertEquals
import org.junit.Test

class ChannelMapTest {
    @Test fun keysRoundTripAndUnknownKeysFallBack() {
        ChannelMap.entries.forEach { assertEquals(it, ChannelMap.fromKey(it.key)) }
        assertEquals(UNKNOWN, ChannelMap.fromKey("A_IS_FAR"))
        assertEquals(UNKNOWN, ChannelMap.fromKey(null))
    }

    @Test fun farAndNearChannelsAreOpposite() {
        assertEquals(listOf(true, false), listOf(0, 1).map(A_IS_FAR::isFar))
        assertEquals(listOf(false, true), listOf(0, 1).map(B_IS_FAR::isFar))
        assertEquals(listOf(false, false), listOf(0, 1).map(UNKNOWN::isFar))
        assertEquals(listOf("B", "A", null), listOf(A_IS_FAR, B_IS_FAR, UNKNOWN).map { it.nearChannelKey() })
    }

    @Test fun corroborationNeedsTwoAgreeingObservationsAndNoTie() {
        val t = ChannelMapCorroboration::trusted
        assertEquals(UNKNOWN, t(emptyList()))
        assertEquals(UNKNOWN, t(listOf(A_IS_FAR, UNKNOWN, UNKNOWN)))
        assertEquals(A_IS_FAR, t(listOf(A_IS_FAR, UNKNOWN, UNKNOWN, UNKNOWN, A_IS_FAR)))
        assertEquals(UNKNOWN, t(listOf(A_IS_FAR, B_IS_FAR, B_IS_FAR, A_IS_FAR)))
        assertEquals(B_IS_FAR, t(listOf(B_IS_FAR, A_IS_FAR, B_IS_FAR)))
    }
}
