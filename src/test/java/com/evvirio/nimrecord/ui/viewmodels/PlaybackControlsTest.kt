package com.evvirio.nimrecord.ui.viewmodels

import org.junit.Assert.assertEquals
import org.junit.Test

class PlaybackControlsTest {
    @Test fun nextSpeedCyclesPresetsAndSnapsUnknownToFirst() {
        assertEquals(listOf(1.25f, 1.5f, 2.0f, 1.0f), PlaybackControls.SPEEDS.map(PlaybackControls::nextSpeed))
        assertEquals(1.0f, PlaybackControls.nextSpeed(1.75f))
    }

    @Test fun skipClampsToTrack() {
        assertEquals(30_000, PlaybackControls.skipTo(20_000, PlaybackControls.SKIP_MS, 60_000))
        assertEquals(0, PlaybackControls.skipTo(5_000, -PlaybackControls.SKIP_MS, 60_000))
        assertEquals(60_000, PlaybackControls.skipTo(55_000, PlaybackControls.SKIP_MS, 60_000))
        assertEquals(0, PlaybackControls.skipTo(5_000, PlaybackControls.SKIP_MS, -1))
    }
}
