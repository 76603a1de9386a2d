package com.evvirio.nimrecord.ui.screens

import android.app.Application
import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.evvirio.nimrecord.data.AppPreferences
import com.evvirio.nimrecord.data.ChannelMap
import com.evvirio.nimrecord.data.transcripts.LibraryRowActions
import com.evvirio.nimrecord.data.transcripts.db.CallSummaryEntry
import com.evvirio.nimrecord.data.transcripts.db.RecordingNoteEntry
import com.evvirio.nimrecord.data.transcripts.db.SpeakerTurnsEntry
import com.evvirio.nimrecord.data.transcripts.db.TranscriptDatabase
import com.evvirio.nimrecord.data.transcripts.db.TranscriptEntry
import com.evvirio.nimrecord.data.transcripts.db.TranscriptSegmentEntry
import com.evvirio.nimrecord.data.transcripts.db.TranscriptState
import com.evvirio.nimrecord.data.transcripts.export.ExportLabels
import com.evvirio.nimrecord.data.transcripts.export.TranscriptFormat
import com.evvirio.nimrecord.stubs.StandInModelHost
import com.evvirio.nimrecord.summary.SummaryModel
import com.evvirio.nimrecord.testing.PhoneStorage
import com.evvirio.nimrecord.transcription.model.ModelRepository
import com.evvirio.nimrecord.ui.common.NoteDraft
import com.evvirio.nimrecord.ui.common.RecordingLabel
import com.evvirio.nimrecord.ui.common.TranscribingPillState
import com.evvirio.nimrecord.ui.common.rememberNoteDraft
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** A transcript of the library is shared, saved, deleted and opened as Home uses the library pieces. */
@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    @get:Rule val rule = createComposeRule()

    private val ctx = ApplicationProvider.getApplicationContext<Application>()
    private val db get() = TranscriptDatabase.get(ctx)
    private val name = "20260101_120000_in_5550100.m4a"
    private val title = RecordingLabel.forName(name)
    private val speakers = LibrarySpeakerLabels("You", "Caller")
    private val labels = ExportLabels("Summary", "Note", "Transcript", "Key points", "Decisions", "Action items", "Facts", "Language", "Model")

    private fun transcribed() = runBlocking {
        db.transcriptDao().upsert(TranscriptEntry(name, TranscriptState.DONE, "base", "en", 1L, null))
        db.transcriptDao().insertSegments(listOf(
            TranscriptSegmentEntry(displayName = name, startMs = 3_000, endMs = 4_000, text = "Hi", speaker = "B"),
            TranscriptSegmentEntry(displayName = name, startMs = 1_000, endMs = 2_500, text = " Hello there", speaker = "A"),
        ))
        // Channel B carries the far side, so A is the user.
        db.speakerTurnsDao().upsert(SpeakerTurnsEntry(name, "", false, ChannelMap.B_IS_FAR.key, 1L))
    }

    @Composable
    private fun Transcripts(onOpen: (String) -> Unit = {}, onDelete: (String) -> Unit = {}) = TranscriptsScreen(
        emptyList(), TranscribingPillState.Hidden, LibrarySelectionUi(emptySet(), {}, {}, {}),
        onOpen, {}, {}, {}, {}, { _, _ -> }, onDelete,
    )

    @Test fun shareOffersTheTranscriptAsText() = runBlocking {
        transcribed()
        HomeScreenHomeScreenClosure23x1x1(ctx, name, { RecordingLabel.forName(it) }, speakers, labels).invoke(this)

        val chooser = shadowOf(ctx).nextStartedActivity
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(title, send.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals(
            "$title\nLanguage: en\nModel: base\n\nTranscript\n[00:01] You: Hello there\n[00:03] Caller: Hi\n",
            send.getStringExtra(Intent.EXTRA_TEXT),
        )
    }

    @Test fun saveWritesTheWholeRowToTheRecordingFolder() = runBlocking {
        PhoneStorage.install()
        val (dir, tree) = PhoneStorage.folder("Recordings")
        AppPreferences(ctx).recordingFolderUri = tree
        transcribed()
        db.noteDao().upsertNote(RecordingNoteEntry(name, "Call back"))
        db.summaryDao().upsert(CallSummaryEntry(name, """{"intent":"plan","summary":"Agreed on Friday.","keyPoints":["Friday works"],""" +
            """"decisions":[],"actionItems":["Send the invite"],"keyFacts":[]}""", "small", 1L, ""))

        HomeScreenHomeScreenClosure24x1x1(ctx, name, { title }, TranscriptFormat.MARKDOWN, speakers, labels).invoke(this)

        assertEquals(
            "# $title\nLanguage: en\nModel: base\n\n## Summary\nAgreed on Friday.\n\n### Key points\n- Friday works\n\n" +
                "### Action items\n- Send the invite\n\n## Note\nCall back\n\n## Transcript\n" +
                "- `00:01` **You:** Hello there\n- `00:03` **Caller:** Hi\n",
            File(dir, "20260101_120000_in_5550100_export.md").readText(),
        )
    }

    @Test fun deleteFromTheRowMenuDropsTheTranscript() {
        transcribed()
        rule.setContent {
            val scope = rememberCoroutineScope()
            var asked by remember { mutableStateOf<String?>(null) }
            Transcripts(onDelete = { asked = it })
            asked?.let { n ->
                LibraryDeleteDialog(LibraryRowActions.Page.Transcripts, 1, { asked = null }) {
                    asked = null
                    scope.launch(block = HomeScreenHomeScreenClosure54x1x1x1(ctx, n))
                }
            }
        }
        rule.waitUntil(5_000) { rule.onAllNodesWithText(title).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("More actions").performClick()
        rule.onNodeWithText("Delete").performClick()
        rule.onNodeWithText("Delete").performClick()

        rule.waitUntil(5_000) { rule.onAllNodesWithText("No transcripts yet.").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(null, runBlocking { db.transcriptDao().findTranscript(name) })
    }

    @Test fun aQueryLeavesTheMatchingRowWithItsExcerpt() {
        transcribed()
        val other = "20260102_120000_out_5550199.m4a"
        runBlocking { db.transcriptDao().upsert(TranscriptEntry(other, TranscriptState.DONE, "base", "en", 2L, null)) }
        rule.setContent { Transcripts() }
        rule.waitUntil(5_000) { rule.onAllNodesWithText(RecordingLabel.forName(other)).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasSetTextAction()).performTextInput("hel")
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Hello there").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText(title).assertExists()
        rule.onNodeWithText(RecordingLabel.forName(other)).assertDoesNotExist()
    }

    @Test fun aRowOpensItsTranscriptView() {
        transcribed()
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        StandInModelHost.writeStandInModel(ModelRepository.modelsDir(ctx), SummaryModel.DEFAULT.fileName, SummaryModel.DEFAULT.sizeBytes)
        rule.setContent {
            var open by remember { mutableStateOf<String?>(null) }
            when (val n = open) {
                null -> Transcripts(onOpen = { open = it })
                else -> TranscriptScreen(n, title, speakers, true, { open = null }, {}, {}, {}, { _, _ -> }, {}, {})
            }
        }
        rule.waitUntil(5_000) { rule.onAllNodesWithText(title).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText(title).performClick()

        rule.waitUntil(5_000) { rule.onAllNodesWithText("You: Hello there").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Caller: Hi").assertExists()

        // Its summary card offers a summary and shows it once written (the stand-in summary model).
        rule.onNodeWithText("Summarise this call").performClick()
        rule.waitUntil(15_000) { runBlocking { db.summaryDao().summary(name) } != null }
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Summarise this call").fetchSemanticsNodes().isEmpty() }
    }

    @Test fun theSummariesPageOpensOnAnEmptyLibrary() {
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx)
        rule.setContent { SummariesScreen(emptyList(), LibrarySelectionUi(emptySet(), {}, {}, {}), {}, {}, { _, _ -> }, {}) }
        rule.onNodeWithText("No summaries yet.").assertExists()
    }

    @Test fun aNoteTypedJustBeforeTheRowChangesIsSavedToItsOwnRecording() {
        val saved = mutableListOf<String>()
        var key by mutableStateOf("A")
        lateinit var draft: NoteDraft
        rule.setContent { val k = key; draft = rememberNoteDraft("", k) { saved += "$k: $it" } }
        rule.runOnIdle { draft.onChange("for A") }
        rule.runOnIdle { key = "B" }
        rule.runOnIdle { assertEquals(listOf("A: for A"), saved) }
    }
}
