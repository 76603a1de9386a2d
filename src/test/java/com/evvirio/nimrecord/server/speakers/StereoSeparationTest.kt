package com.evvirio.nimrecord.server.speakers

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class StereoSeparationTest {

    @Test
    fun sideWithinSixDbOfMidIsSeparated() {
        assertEquals(StereoSeparation.SEPARATED, StereoSeparation.of(sumDb = -20.0, diffDb = -26.0))
        assertEquals(StereoSeparation.SEPARATED, StereoSeparation.of(sumDb = -20.0, diffDb = -10.0))
        assertEquals(StereoSeparation.MIXED, StereoSeparation.of(sumDb = -20.0, diffDb = -26.01))
    }

    @Test
    fun bothBelowSilenceFloorIsUnknown() {
        assertEquals(StereoSeparation.UNKNOWN, StereoSeparation.of(-95.0, -91.0))
        assertEquals(StereoSeparation.UNKNOWN, StereoSeparation.of(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY))
        // One audible channel is enough to classify.
        assertEquals(StereoSeparation.MIXED, StereoSeparation.of(-90.0, Double.NEGATIVE_INFINITY))
    }

    @Test
    fun onlySeparatedMayLabelSpeakers() {
        assertTrue(StereoSeparation.SEPARATED.mayLabelSpeakers)
        assertFalse(StereoSeparation.MIXED.mayLabelSpeakers)
        assertFalse(StereoSeparation.UNKNOWN.mayLabelSpeakers)
    }

    @Test
    fun dbOfConvertsRmsAndFloorsNonPositive() {
        assertEquals(0.0, StereoSeparation.dbOf(1.0), 1e-9)
        assertEquals(-20.0, StereoSeparation.dbOf(0.1), 1e-9)
        assertEquals(Double.NEGATIVE_INFINITY, StereoSeparation.dbOf(0.0), 0.0)
        assertEquals(Double.NEGATIVE_INFINITY, StereoSeparation.dbOf(-0.5), 0.0)
    }
}
