package com.evvirio.nimrecord.summary

import android.content.Context
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.evvirio.nimrecord.data.transcripts.SummariesPage
import com.evvirio.nimrecord.data.transcripts.TranscriptRepository
import com.evvirio.nimrecord.data.transcripts.db.TranscriptDatabase
import com.evvirio.nimrecord.data.transcripts.db.TranscriptEntry
import com.evvirio.nimrecord.data.transcripts.db.TranscriptSegmentEntry
import com.evvirio.nimrecord.data.transcripts.db.TranscriptState
import com.evvirio.nimrecord.stubs.StandInModelHost
import com.evvirio.nimrecord.transcription.TranscriptionEngine
import com.evvirio.nimrecord.transcription.model.ModelRepository
import com.evvirio.nimrecord.ui.common.SummaryCardState
import com.evvirio.nimrecord.ui.common.checkInstalled
import com.evvirio.nimrecord.ui.common.rememberSummaryCardState
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A transcribed call is summarised by the stand-in model into its card; what blocks a summary keeps it from starting. */
@RunWith(RobolectricTestRunner::class)
class SummaryWorkTest {
    @get:Rule val rule = createComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val db get() = TranscriptDatabase.get(context)
    private val model = SummaryModel.DEFAULT

    @Before fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    private fun transcribe(name: String, vararg lines: String, state: TranscriptState = TranscriptState.DONE) = runBlocking {
        db.transcriptDao().upsert(TranscriptEntry(name, state, "base", "en", 1L, null))
        db.transcriptDao().insertSegments(lines.mapIndexed { i, text -> TranscriptSegmentEntry(0, name, i * 4000L, i * 4000L + 3000, text, null) })
    }

    private fun install() = StandInModelHost.writeStandInModel(ModelRepository.modelsDir(context), model.fileName, model.sizeBytes)

    private fun blocker(name: String) = runBlocking { SummaryQueue.blockerFor(context, name, checkInstalled(context)) }

    @Test fun summarisesATranscribedCallIntoItsCardAndDeletesIt() {
        val intent = "Hi, this is Ana from the dental clinic about your appointment."
        transcribe(CALL, intent, "We agreed to move it to Thursday.", "The new time is 10:30 in room 4.", "I will send you a reminder.", "Thanks.")
        install()
        var card: SummaryCardState? = null
        rule.setContent { card = rememberSummaryCardState(CALL).value }
        rule.waitUntil(TIMEOUT) { card == SummaryCardState.Offered }

        SummaryScheduler.enqueue(context, CALL)
        rule.waitUntil(TIMEOUT) { card is SummaryCardState.Ready }
        assertEquals(
            SummaryDocument(intent, intent, listOf(intent), listOf("We agreed to move it to Thursday."), listOf("I will send you a reminder."), listOf("The new time is 10:30 in room 4.")),
            (card as SummaryCardState.Ready).summary,
        )
        assertEquals(model.id, runBlocking { db.summaryDao().summary(CALL) }!!.model)
        assertEquals(setOf(CALL), runBlocking { TranscriptRepository.searchPage(context, TranscriptRepository.PageIndex.SUMMARIES, "thursday") }.keys)
        val jobs = SummariesPage.jobsOf(WorkManager.getInstance(context).getWorkInfosByTag(SummaryScheduler.tagFor(CALL)).get())
        assertEquals(listOf(SummariesPage.Job(CALL, WorkInfo.State.SUCCEEDED)), jobs)

        runBlocking { TranscriptRepository.deleteSummary(context, CALL) }
        rule.waitUntil(TIMEOUT) { card == SummaryCardState.Offered }
    }

    @Test fun eachBlockerKeepsASummaryFromStarting() {
        transcribe("running.m4a", state = TranscriptState.RUNNING)
        transcribe("silent.m4a")
        transcribe(CALL, "Call me back tomorrow.")
        assertEquals(SummaryBlocker.NO_TRANSCRIPT, blocker("none.m4a"))
        assertEquals(SummaryBlocker.TRANSCRIPT_UNFINISHED, blocker("running.m4a"))
        assertEquals(SummaryBlocker.TRANSCRIPT_EMPTY, blocker("silent.m4a"))
        assertEquals(SummaryBlocker.MODEL_MISSING, blocker(CALL))
        val file = install()
        assertNull(blocker(CALL))
        TranscriptionEngine.isRunning = true
        try {
            assertEquals(SummaryBlocker.TRANSCRIBING, blocker(CALL))
        } finally {
            TranscriptionEngine.isRunning = false
        }
        var whileSummarising: SummaryBlocker? = null
        SummaryEngine.summarise(file, "Another call.", "en") { done, _ -> if (done == 0) whileSummarising = blocker(CALL) }
        assertEquals(SummaryBlocker.SUMMARISING, whileSummarising)

        // A blocked recording's work fails, and its card says so.
        SummaryScheduler.enqueue(context, "silent.m4a")
        var card: SummaryCardState? = null
        rule.setContent { card = rememberSummaryCardState("silent.m4a").value }
        rule.waitUntil(TIMEOUT) { card == SummaryCardState.Failed }
    }

    private companion object {
        const val CALL = "Ana_in_20240301_101500.m4a"
        const val TIMEOUT = 20_000L
    }
}
