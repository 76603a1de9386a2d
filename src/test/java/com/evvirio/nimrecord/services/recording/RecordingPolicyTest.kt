package com.evvirio.nimrecord.services.recording

import com.evvirio.nimrecord.services.recording.RecordingPolicy.CarrierAction
import com.evvirio.nimrecord.services.recording.RecordingPolicy.VoipAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RecordingPolicyTest {

    @Test
    fun carrierCallActionFollowsFeatureThenAutoRecord() {
        assertEquals(CarrierAction.IGNORE, RecordingPolicy.forCarrierCall(carrierEnabled = false, autoRecord = true))
        assertEquals(CarrierAction.RECORD, RecordingPolicy.forCarrierCall(carrierEnabled = true, autoRecord = true))
        assertEquals(CarrierAction.OFFER, RecordingPolicy.forCarrierCall(carrierEnabled = true, autoRecord = false))
    }

    @Test
    fun voipCallActionFollowsFeatureThenAutoStart() {
        assertEquals(VoipAction.IGNORE, RecordingPolicy.forVoipCall(voipEnabled = false, autoStart = true))
        assertEquals(VoipAction.RECORD, RecordingPolicy.forVoipCall(voipEnabled = true, autoStart = true))
        assertEquals(VoipAction.OFFER, RecordingPolicy.forVoipCall(voipEnabled = true, autoStart = false))
    }

    @Test
    fun carrierRecordingExpectedOnlyWithFeatureAndAutoRecordForDirection() {
        assertTrue(RecordingPolicy.expectsCarrierRecording(carrierEnabled = true, autoRecordForDirection = true))
        assertFalse(RecordingPolicy.expectsCarrierRecording(carrierEnabled = true, autoRecordForDirection = false))
        assertFalse(RecordingPolicy.expectsCarrierRecording(carrierEnabled = false, autoRecordForDirection = true))
    }

    @Test
    fun neverStandsDownWhenVoipFeatureIsOff() {
        assertFalse(RecordingPolicy.standsDownForAppCall(false, voipRecording = true, carrierCallUp = false, modeIsInCommunication = true))
    }

    @Test
    fun voipRecordingStandsDownEvenDuringCarrierCall() {
        assertTrue(RecordingPolicy.standsDownForAppCall(true, voipRecording = true, carrierCallUp = true, modeIsInCommunication = false))
    }

    @Test
    fun audioModeHeuristicStandsDownOnlyWithoutCarrierCall() {
        assertTrue(RecordingPolicy.standsDownForAppCall(true, voipRecording = false, carrierCallUp = false, modeIsInCommunication = true))
        assertFalse(RecordingPolicy.standsDownForAppCall(true, voipRecording = false, carrierCallUp = true, modeIsInCommunication = true))
        assertFalse(RecordingPolicy.standsDownForAppCall(true, voipRecording = false, carrierCallUp = false, modeIsInCommunication = false))
    }
}
