package com.evvirio.nimrecord.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.evvirio.nimrecord.R
import com.evvirio.nimrecord.data.recordings.RecordingsRepository.RecordingItem
import com.evvirio.nimrecord.data.transcripts.LibraryRowActions
import com.evvirio.nimrecord.data.transcripts.db.TranscriptDatabase
import com.evvirio.nimrecord.data.transcripts.export.TranscriptFormat
import com.evvirio.nimrecord.ui.common.CvScaffold
import com.evvirio.nimrecord.ui.common.RecordingLabel
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf
import java.text.DateFormat
import java.util.Date

/** The summaries page: the recordings that have a stored summary, newest first, each with its menu; long press selects. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun SummariesScreen(
    recordings: List<RecordingItem>,
    selection: LibrarySelectionUi,
    onOpen: (String) -> Unit,
    onShare: (String) -> Unit,
    onSave: (String, TranscriptFormat) -> Unit,
    onDelete: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val summaries by remember(recordings) {
        val dao = TranscriptDatabase.get(context).summaryDao()
        if (recordings.isEmpty()) flowOf(emptyList())
        else combine(recordings.map { dao.observe(it.displayName) }) { rows -> rows.filterNotNull().sortedByDescending { it.createdAt } }
    }.collectAsState(emptyList())
    val byName = remember(recordings) { recordings.associateBy { it.displayName } }
    CvScaffold(title = stringResource(R.string.home_section_summaries), modifier = modifier, bottomBar = { LibrarySelectionBar(selection) }) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding)) {
            if (summaries.isEmpty()) item { Text(stringResource(R.string.home_summaries_empty), Modifier.padding(16.dp)) }
            items(summaries, key = { it.displayName }) { entry ->
                val name = entry.displayName
                ListItem(
                    modifier = Modifier.combinedClickable(
                        onClick = { if (selection.active) selection.onToggle(name) else onOpen(name) },
                        onLongClick = { selection.onToggle(name) },
                    ),
                    leadingContent = if (selection.active) {
                        { Checkbox(checked = name in selection.selected, onCheckedChange = { selection.onToggle(name) }) }
                    } else null,
                    headlineContent = { Text(RecordingLabel.forDisplayName(recordings, name)) },
                    supportingContent = {
                        Text(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(byName[name]?.startedAtMillis ?: entry.createdAt)))
                    },
                    trailingContent = {
                        LibraryRowMenu(
                            menu = LibraryRowActions.Menu(canShare = true, canSave = true, canDelete = true),
                            formats = LibraryRowActions.formatsFor(LibraryRowActions.Page.Summaries),
                            onShare = { onShare(name) },
                            onSave = { format -> onSave(name, format) },
                            onDelete = { onDelete(name) },
                        )
                    },
                )
            }
        }
    }
}
