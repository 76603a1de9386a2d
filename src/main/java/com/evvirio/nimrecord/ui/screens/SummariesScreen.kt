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
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.work.WorkManager
import androidx.work.WorkQuery
import com.evvirio.nimrecord.R
import com.evvirio.nimrecord.data.recordings.RecordingsRepository.RecordingItem
import com.evvirio.nimrecord.data.transcripts.LibraryRowActions
import com.evvirio.nimrecord.data.transcripts.SummariesPage
import com.evvirio.nimrecord.data.transcripts.TranscriptRepository
import com.evvirio.nimrecord.data.transcripts.db.TranscriptDatabase
import com.evvirio.nimrecord.data.transcripts.export.TranscriptFormat
import com.evvirio.nimrecord.summary.SummaryScheduler
import com.evvirio.nimrecord.ui.common.CvScaffold
import com.evvirio.nimrecord.ui.common.CvSectionHeader
import com.evvirio.nimrecord.ui.common.PageSearchField
import com.evvirio.nimrecord.ui.common.RecordingLabel
import com.evvirio.nimrecord.ui.common.SummaryCardState
import com.evvirio.nimrecord.ui.common.rememberPageSearch
import com.evvirio.nimrecord.ui.common.rememberSummaryCardState
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf

/**
 * The summaries page ([SummariesPage] groups): summaries being written with their progress, failed ones to run
 * again, and the ready ones, newest first, each with its summary line and menu; only ready rows select.
 */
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
    val summarised by remember(recordings) {
        val dao = TranscriptDatabase.get(context).summaryDao()
        if (recordings.isEmpty()) flowOf(emptyList())
        else combine(recordings.map { dao.observe(it.displayName) }) { rows ->
            rows.filterNotNull().sortedByDescending { it.createdAt }.map { it.displayName }
        }
    }.collectAsState(emptyList())
    val works by remember(recordings) {
        if (recordings.isEmpty()) flowOf(emptyList())
        else WorkManager.getInstance(context).getWorkInfosFlow(WorkQuery.fromTags(recordings.map { SummaryScheduler.tagFor(it.displayName) }))
    }.collectAsState(emptyList())
    val search = rememberPageSearch(TranscriptRepository.PageIndex.SUMMARIES, summarised)
    val groups = SummariesPage.group(summarised, SummariesPage.jobsOf(works)).let { if (search.isActive) it.matching(search.excerpts.keys) else it }
    val label: (String) -> String = { RecordingLabel.forDisplayName(recordings, it) }
    CvScaffold(title = stringResource(R.string.home_section_summaries), modifier = modifier, bottomBar = { LibrarySelectionBar(selection) }) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding)) {
            item { PageSearchField(search, R.string.home_summaries_search) }
            if (groups.isEmpty && !search.isActive) item { Text(stringResource(R.string.home_summaries_empty), Modifier.padding(16.dp)) }
            if (groups.working.isNotEmpty()) item { CvSectionHeader(stringResource(R.string.home_summaries_working), Modifier.padding(horizontal = 16.dp)) }
            items(groups.working, key = { "w" + it.displayName }) { w ->
                ListItem(headlineContent = { Text(label(w.displayName)) }, supportingContent = { Text(stringResource(R.string.home_summary_percent, w.percent)) })
            }
            if (groups.failed.isNotEmpty()) item { CvSectionHeader(stringResource(R.string.home_summaries_failed), Modifier.padding(horizontal = 16.dp)) }
            items(groups.failed, key = { "f$it" }) { name ->
                ListItem(
                    headlineContent = { Text(label(name)) },
                    trailingContent = { TextButton(onClick = { SummaryScheduler.enqueue(context, name) }) { Text(stringResource(R.string.home_summary_retry)) } },
                )
            }
            items(groups.ready, key = { it }) { name ->
                val card by rememberSummaryCardState(name)
                ListItem(
                    modifier = Modifier.combinedClickable(
                        onClick = { if (selection.active) selection.onToggle(name) else onOpen(name) },
                        onLongClick = { selection.onToggle(name) },
                    ),
                    leadingContent = if (selection.active) {
                        { Checkbox(checked = name in selection.selected, onCheckedChange = { selection.onToggle(name) }) }
                    } else null,
                    headlineContent = { Text(label(name)) },
                    supportingContent = search.excerpts[name]?.let { hit -> { Text(hit.text) } } ?: (card as? SummaryCardState.Ready)?.let { ready -> { Text(ready.summary.summary, maxLines = 2, overflow = TextOverflow.Ellipsis) } },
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
