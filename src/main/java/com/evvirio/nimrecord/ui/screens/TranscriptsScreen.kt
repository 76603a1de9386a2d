package com.evvirio.nimrecord.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.evvirio.nimrecord.R
import com.evvirio.nimrecord.data.recordings.ImportedRecording
import com.evvirio.nimrecord.data.recordings.RecordingsRepository.RecordingItem
import com.evvirio.nimrecord.data.transcripts.PageSearch
import com.evvirio.nimrecord.data.transcripts.TranscriptRepository
import com.evvirio.nimrecord.data.transcripts.TranscriptStatus
import com.evvirio.nimrecord.data.transcripts.db.TranscriptDatabase
import com.evvirio.nimrecord.data.transcripts.db.TranscriptEntry
import com.evvirio.nimrecord.data.transcripts.export.TranscriptFormat
import com.evvirio.nimrecord.ui.common.CvScaffold
import com.evvirio.nimrecord.ui.common.CvSectionHeader
import com.evvirio.nimrecord.ui.common.ImportedBadge
import com.evvirio.nimrecord.ui.common.PageSearchField
import com.evvirio.nimrecord.ui.common.RecordingLabel
import com.evvirio.nimrecord.ui.common.TranscribingPillState
import com.evvirio.nimrecord.ui.common.rememberPageSearch
import java.text.DateFormat
import java.util.Date

/**
 * The transcripts page: every transcript (most recently changed first) with its action and menu, then the
 * [recordings] not transcribed yet. A row opens its transcript, or toggles it while [selection] is active.
 */
@Composable
fun TranscriptsScreen(
    recordings: List<RecordingItem>,
    transcribing: TranscribingPillState,
    selection: LibrarySelectionUi,
    onOpen: (String) -> Unit,
    onRetry: (String) -> Unit,
    onTranscribe: (String) -> Unit,
    onOpenAudio: (String) -> Unit,
    onShare: (String) -> Unit,
    onSave: (String, TranscriptFormat) -> Unit,
    onDelete: (String) -> Unit,
    listState: LazyListState = rememberLazyListState(),
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val entries by remember { TranscriptDatabase.get(context).transcriptDao().observeAll() }.collectAsState(emptyList())
    val byName = remember(recordings) { recordings.associateBy { it.displayName } }
    val waiting = remember(recordings, entries) {
        val transcribed = entries.mapTo(HashSet()) { it.displayName }
        recordings.map { it.displayName }.filter { it !in transcribed }
    }
    val search = rememberPageSearch(TranscriptRepository.PageIndex.TRANSCRIPTS, entries)
    CvScaffold(
        title = stringResource(R.string.transcripts_title),
        modifier = modifier,
        bottomBar = { LibrarySelectionBar(selection) },
    ) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding), state = listState) {
            item { PageSearchField(search, R.string.transcripts_search) }
            if (entries.isEmpty()) item { Text(stringResource(R.string.transcripts_empty), Modifier.padding(16.dp)) }
            transcriptRows(
                if (search.isActive) entries.filter { it.displayName in search.excerpts } else entries,
                byName, selection, if (selection.active) null else onOpen, onRetry, onShare, onSave, onDelete,
                TranscriptsScreenTranscriptsScreenClosure2x1x1x6(transcribing), search.excerpts,
            )
            if (waiting.isNotEmpty() && !search.isActive) {
                item { CvSectionHeader(stringResource(R.string.transcripts_waiting), Modifier.padding(horizontal = 16.dp)) }
                waitingRows(waiting, byName, onTranscribe, onOpenAudio)
            }
        }
    }
}

private fun LazyListScope.transcriptRows(
    entries: List<TranscriptEntry>,
    byName: Map<String, RecordingItem>,
    selection: LibrarySelectionUi,
    onOpen: ((String) -> Unit)?,
    onRetry: (String) -> Unit,
    onShare: (String) -> Unit,
    onSave: (String, TranscriptFormat) -> Unit,
    onDelete: (String) -> Unit,
    percentFor: (String) -> Int,
    excerpts: Map<String, PageSearch.Excerpt>,
) {
    items(entries, key = { it.displayName }) { entry ->
        val item = byName[entry.displayName]
        val status = TranscriptStatus.of(entry.state)
        // The closures' composable invoke is called directly: they aren't composable lambdas to the compiler.
        val menu = TranscriptsScreenTranscriptRowsClosure2x3(entry, item, onShare, onSave, onDelete)
        val trailing = TranscriptsScreenTranscriptRowsClosure2x4(percentFor, entry, status, onRetry, onOpen)
        LibraryRow(
            displayName = entry.displayName,
            item = item,
            whenMillis = item?.startedAtMillis ?: entry.updatedAt,
            selection = selection,
            onOpen = onOpen?.let { open -> TranscriptsScreenTranscriptRowsClosure2x1x1x1(open, entry) },
            onToggle = TranscriptsScreenTranscriptRowsClosure2x2x1(selection, entry),
            menu = { menu() },
            trailing = { trailing() },
            excerpt = excerpts[entry.displayName]?.text,
        )
    }
}

private fun LazyListScope.waitingRows(
    names: List<String>,
    byName: Map<String, RecordingItem>,
    onTranscribe: (String) -> Unit,
    onOpen: (String) -> Unit,
) {
    items(names, key = { "w$it" }) { displayName -> // apart from the transcript rows' keys, which it may share for a frame
        val item = byName[displayName]
        val trailing = TranscriptsScreenWaitingRowsClosure2x3(onTranscribe, displayName, onOpen)
        LibraryRow(
            displayName = displayName,
            item = item,
            whenMillis = item?.startedAtMillis ?: item?.lastModified,
            selection = null,
            onOpen = TranscriptsScreenWaitingRowsClosure2x2x1(onOpen, displayName),
            onToggle = null,
            menu = null,
            trailing = { trailing() },
        )
    }
}

/** One library row: the recording's label and time, its [menu] and [trailing] action; long press selects. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun LibraryRow(
    displayName: String,
    item: RecordingItem?,
    whenMillis: Long?,
    selection: LibrarySelectionUi?,
    onOpen: (() -> Unit)?,
    onToggle: (() -> Unit)?,
    menu: (@Composable () -> Unit)?,
    trailing: @Composable () -> Unit,
    excerpt: String? = null,
) {
    val selecting = selection?.active == true
    val click = if (selecting) onToggle else onOpen
    ListItem(
        modifier = Modifier.combinedClickable(enabled = click != null, onClick = { click?.invoke() }, onLongClick = onToggle),
        leadingContent = if (selecting) {
            { Checkbox(checked = displayName in selection!!.selected, onCheckedChange = { onToggle?.invoke() }) }
        } else null,
        headlineContent = { Text(RecordingLabel.of(item) ?: RecordingLabel.forName(displayName)) },
        supportingContent = {
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (ImportedRecording.isImported(displayName)) ImportedBadge(Modifier.padding(end = 6.dp))
                    whenMillis?.let { Text(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(it))) }
                }
                excerpt?.let { Text(it) }
            }
        },
        trailingContent = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                trailing()
                menu?.invoke()
            }
        },
    )
}
