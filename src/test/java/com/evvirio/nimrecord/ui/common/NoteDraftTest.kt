package com.evvirio.nimrecord.ui.common

import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestCoroutineScheduler
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.advanceUntilIdle
import org.junit.Assert.assertEquals
import org.junit.Test

class NoteDraftTest {
    // An explicit scheduler keeps TestScope off Dispatchers.Main, which would load android.os.Build outside Robolectric.
    private val scope = TestScope(StandardTestDispatcher(TestCoroutineScheduler()))
    private val saved = mutableListOf<String>()
    private val draft = NoteDraft("a", scope, 600, saved::add)

    @Test fun rapidEditsSaveOnlyTheLastValueAfterIdle() {
        draft.onChange("ab")
        scope.advanceTimeBy(400)
        draft.onChange("abc")
        scope.advanceTimeBy(599)
        assertEquals(emptyList<String>(), saved)
        scope.advanceUntilIdle()
        assertEquals(listOf("abc"), saved)
        assertEquals("abc", draft.text)
    }

    @Test fun flushSavesImmediatelyOnceAndSkipsUnchanged() {
        draft.onChange("ab")
        draft.flush()
        scope.advanceUntilIdle()
        draft.flush()
        draft.onChange("ab")
        scope.advanceUntilIdle()
        assertEquals(listOf("ab"), saved)
    }

    @Test fun theEchoOfItsOwnSaveKeepsWhatWasTypedSince() {
        draft.onChange("ab")
        scope.advanceUntilIdle()
        draft.onChange("abc")
        draft.stored("ab")
        scope.advanceUntilIdle()
        assertEquals("abc", draft.text)
        assertEquals(listOf("ab", "abc"), saved)
    }

    @Test fun externalValueDropsPendingEdit() {
        draft.onChange("draft")
        draft.stored("server")
        scope.advanceUntilIdle()
        draft.flush()
        assertEquals("server", draft.text)
        assertEquals(emptyList<String>(), saved)
    }
}
