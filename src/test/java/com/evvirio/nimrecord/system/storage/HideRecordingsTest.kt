package com.evvirio.nimrecord.system.storage

import com.evvirio.nimrecord.system.storage.HideRecordings.Action
import org.junit.Assert.assertEquals
import org.junit.Test

class HideRecordingsTest {
    @Test fun createsAMissingMarkerAndRemovesOnlyItsOwn() {
        fun d(wanted: Boolean, exists: Boolean, ours: Boolean) = HideRecordings.decide(wanted, exists, ours)
        assertEquals(Action.CREATE, d(wanted = true, exists = false, ours = false))
        assertEquals(Action.CREATE, d(wanted = true, exists = false, ours = true)) // our marker was removed by someone
        assertEquals(Action.NONE, d(wanted = true, exists = true, ours = false))
        assertEquals(Action.DELETE, d(wanted = false, exists = true, ours = true))
        assertEquals(Action.NONE, d(wanted = false, exists = true, ours = false)) // the user's own marker stays
        assertEquals(Action.NONE, d(wanted = false, exists = false, ours = true))
    }
}
