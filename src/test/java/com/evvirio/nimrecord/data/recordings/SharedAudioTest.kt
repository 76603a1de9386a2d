package com.evvirio.nimrecord.data.recordings

import com.evvirio.nimrecord.data.recordings.SharedAudio.Reason
import com.evvirio.nimrecord.data.recordings.SharedAudio.Verdict
import org.junit.Assert.assertEquals
import org.junit.Test

class SharedAudioTest {
    private val send = "android.intent.action.SEND"

    @Test fun refusalReasonsAreCheckedInOrder() {
        assertEquals(Verdict.Refuse(Reason.NOT_A_SHARE), SharedAudio.verdictFor("android.intent.action.SEND_MULTIPLE", true, true))
        assertEquals(Verdict.Refuse(Reason.NOT_A_SHARE), SharedAudio.verdictFor(null, false, false))
        assertEquals(Verdict.Refuse(Reason.NOTHING_SHARED), SharedAudio.verdictFor(send, false, false))
        assertEquals(Verdict.Refuse(Reason.NOT_SET_UP), SharedAudio.verdictFor(send, true, false))
        assertEquals(Verdict.Import, SharedAudio.verdictFor(send, true, true))
    }
}
