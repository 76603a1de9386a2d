package com.evvirio.nimrecord.transcription

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class DecodeSettingsTest {
    @Test fun rejectsOutOfRangeValuesAndAcceptsBounds() {
        assertThrows(IllegalArgumentException::class.java) { DecodeSettings(beamSize = 0) }
        assertThrows(IllegalArgumentException::class.java) { DecodeSettings(maxTextCtx = -2) }
        DecodeSettings(beamSize = 1, maxTextCtx = -1)
    }

    @Test fun profileStampForm() {
        assertEquals("beam=1 ctx=-1 vad=on", DecodeSettings.DEFAULT.toString())
        assertEquals("beam=5 ctx=64 vad=off", DecodeSettings(5, 64, false).toString())
    }
}
