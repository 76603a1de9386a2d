package com.evvirio.nimrecord.transcription

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class TranscriptionInFlightTest {
    @After fun reset() = TranscriptionInFlight.releaseAll()

    @Test fun releaseOnlyClearsOwnClaim() {
        TranscriptionInFlight.claim("a")
        TranscriptionInFlight.release("b")
        assertEquals("a", TranscriptionInFlight.displayName)
        assertTrue(TranscriptionInFlight.isAmong(listOf("x", "a")))
        assertFalse(TranscriptionInFlight.isAmong(listOf("x")))
        TranscriptionInFlight.release("a")
        assertNull(TranscriptionInFlight.displayName)
        assertFalse(TranscriptionInFlight.isAmong(listOf("a")))
    }
}
