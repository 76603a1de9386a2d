package com.evvirio.nimrecord.server

import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class VendorCrashTest {

    private fun frame(cls: String, method: String) = StackTraceElement(cls, method, null, -1)
    private val vendorTop = frame("android.app.ActivityThread", "currentApplication")
    private val ctor = frame("android.media.AudioRecord", "<init>")
    private val start = frame("android.media.AudioRecord", "startRecording")

    private fun npe(vararg frames: StackTraceElement) =
        NullPointerException("no app").apply { stackTrace = arrayOf(*frames) }

    @Test
    fun rootCauseFollowsChainToTheInnermost() {
        val inner = npe(vendorTop)
        val outer = RuntimeException(IllegalStateException(inner))
        assertSame(inner, VendorConstructorCrash.rootCause(outer))
        assertSame(inner, VendorConstructorCrash.rootCause(inner))
    }

    @Test
    fun vendorNpeInsideCallIsRecognizedThroughWrapping() {
        assertTrue(VendorConstructorCrash.matches(RuntimeException(npe(vendorTop, ctor))))
        assertTrue(VendorStartCrash.matches(RuntimeException(npe(vendorTop, start))))
    }

    @Test
    fun eachMatcherOnlyRecognizesItsOwnCallSite() {
        assertFalse(VendorConstructorCrash.matches(npe(vendorTop, start)))
        assertFalse(VendorStartCrash.matches(npe(vendorTop, ctor)))
    }

    @Test
    fun npeThrownByAudioRecordItselfIsNotVendorCrash() {
        val own = frame("android.media.AudioRecord", "native_setup")
        assertFalse(VendorConstructorCrash.matches(npe(own, ctor)))
        assertFalse(VendorStartCrash.matches(npe(own, start)))
        assertFalse(VendorConstructorCrash.matches(npe(ctor)))
        assertFalse(VendorStartCrash.matches(npe(start)))
    }

    @Test
    fun rootCauseOtherThanNpeIsNotVendorCrash() {
        val ise = IllegalStateException().apply { stackTrace = arrayOf(vendorTop, ctor, start) }
        assertFalse(VendorConstructorCrash.matches(RuntimeException(ise)))
        assertFalse(VendorStartCrash.matches(ise))
    }
}
