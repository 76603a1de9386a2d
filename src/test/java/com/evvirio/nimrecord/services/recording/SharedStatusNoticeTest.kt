package com.evvirio.nimrecord.services.recording

import android.app.Notification
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SharedStatusNoticeTest {

    private var released = 0
    private val own = Notification()
    private val recording = Notification()

    @Before
    fun setUp() {
        SharedStatusNotice.resetForTest()
        SharedStatusNotice.onReleased = { released++ }
    }

    @After
    fun tearDown() = SharedStatusNotice.resetForTest()

    @Test
    fun keepAliveCarriesRecordingStickyWhileClaimed() {
        assertSame(own, SharedStatusNotice.contentForKeepAlive(own))
        SharedStatusNotice.claim(recording)
        assertSame(recording, SharedStatusNotice.contentForKeepAlive(own))
        SharedStatusNotice.release()
        assertSame(own, SharedStatusNotice.contentForKeepAlive(own))
    }

    @Test
    fun releaseNotifiesOnceAndOnlyWhenClaimed() {
        SharedStatusNotice.release()
        assertEquals(0, released)
        SharedStatusNotice.claim(recording)
        SharedStatusNotice.release()
        SharedStatusNotice.release()
        assertEquals(1, released)
        assertFalse(SharedStatusNotice.isHeldByRecording)
    }

    @Test
    fun refreshIsIgnoredWhileRecordingHoldsIt() {
        SharedStatusNotice.claim(recording)
        SharedStatusNotice.requestRefresh()
        assertEquals(0, released)
        SharedStatusNotice.release()
        SharedStatusNotice.requestRefresh()
        assertEquals(2, released)
    }

    @Test
    fun foreignChannelIsStaleOnlyWhenUnclaimed() {
        assertTrue(SharedStatusNotice.isStale("other", "own"))
        assertFalse(SharedStatusNotice.isStale("own", "own"))
        assertFalse(SharedStatusNotice.isStale(null, "own"))
        SharedStatusNotice.claim(recording)
        assertFalse(SharedStatusNotice.isStale("other", "own"))
    }
}
