package com.evvirio.nimrecord.transcription

import com.evvirio.nimrecord.transcription.TranscriptNotice.Shade
import org.junit.Assert.assertEquals
import org.junit.Test

class TranscriptNoticeTest {
    @Test fun firstSuccessNamesTheRecordingLaterOnesCoalesce() {
        val first = TranscriptNotice.after(null, "memo.m4a", audioDeleted = true)
        assertEquals(Shade(1, "memo.m4a", true), first)
        val second = TranscriptNotice.after(first, "other.m4a", audioDeleted = true)
        assertEquals(Shade(2, null, false), second)
        assertEquals(Shade(3, null, false), TranscriptNotice.after(second, "third.m4a"))
    }
}
