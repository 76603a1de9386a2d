package com.evvirio.nimrecord.ui.common

import com.evvirio.nimrecord.ui.common.ScrollbarThumb.Thumb
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ScrollbarThumbTest {
    @Test fun noThumbWithoutScrollableOverflow() {
        assertNull(ScrollbarThumb.of(0, 0, 100f, 10f))
        assertNull(ScrollbarThumb.of(0, Int.MAX_VALUE, 100f, 10f))
        assertNull(ScrollbarThumb.of(0, 300, 0f, 10f))
    }

    @Test fun lengthIsProportionalWithinMinAndViewport() {
        assertEquals(Thumb(37.5f, 25f), ScrollbarThumb.of(150, 300, 100f, 10f))
        assertEquals(Thumb(30f, 40f), ScrollbarThumb.of(150, 300, 100f, 40f))
        assertEquals(Thumb(0f, 100f), ScrollbarThumb.of(150, 300, 100f, 500f))
    }

    @Test fun overscrollSaturatesAtTrackEnds() {
        assertEquals(0f, ScrollbarThumb.of(-50, 300, 100f, 10f)!!.start)
        assertEquals(75f, ScrollbarThumb.of(400, 300, 100f, 10f)!!.start)
    }
}
