package com.evvirio.nimrecord.data.health

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.evvirio.nimrecord.data.AppPreferences
import com.evvirio.nimrecord.data.StorageTarget
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SetupHealthStoreTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val prefs = AppPreferences(ctx)

    private fun health() = SetupHealthDeriver.derive(SetupHealthStore(ctx).read(), SetupFingerprint.of(prefs))

    @Test fun setupHealthFollowsTheRecordedOutcomes() {
        assertEquals(SetupHealth.Unverified, health())
        val verified = CallOutcomes.of(48_000, priorCaptureDroppedFrames = false, earSpeakerDeliveredAudio = true)
        record(SetupHealthStore(ctx), verified, 1_000, "a.m4a", SetupFingerprint.of(prefs))
        assertEquals(SetupHealth.Verified(1_000), health())

        prefs.storageTarget = StorageTarget.BOTH
        assertEquals(SetupHealth.StaleAfterChange, health())
        prefs.storageTarget = StorageTarget.LOCAL
        assertEquals(SetupHealth.Verified(1_000), health())

        val silent = CallOutcomes.of(48_000, priorCaptureDroppedFrames = false, earSpeakerDeliveredAudio = false)
        record(SetupHealthStore(ctx), silent, 2_000, "b.m4a", SetupFingerprint.of(prefs))
        assertEquals(SetupHealth.LastCallFailed(2_000, FailureReason.FAR_SIDE_SILENT), health())
        assertEquals("b.m4a", SetupHealthStore(ctx).read().lastFailureLabel)

        record(SetupHealthStore(ctx), verified, 3_000, "c.m4a", SetupFingerprint.of(prefs))
        assertEquals(SetupHealth.Verified(3_000), health())
    }

    @Test fun theWorstFailureOfACallWins() {
        assertEquals(CallOutcome.Failed(FailureReason.EMPTY_RECORDING), CallOutcomes.of(0, true, false))
        assertEquals(CallOutcome.Failed(FailureReason.DROPPED_FRAMES), CallOutcomes.of(10, true, false))
        assertEquals(CallOutcome.Verified, CallOutcomes.of(10, false, true))
    }
}
