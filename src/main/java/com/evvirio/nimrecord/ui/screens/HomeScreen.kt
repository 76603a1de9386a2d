package com.evvirio.nimrecord.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Article
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.Summarize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.evvirio.nimrecord.R
import com.evvirio.nimrecord.data.AppPreferences
import com.evvirio.nimrecord.data.merge.MergeCandidates
import com.evvirio.nimrecord.data.merge.MergePhase
import com.evvirio.nimrecord.data.merge.MergeService
import com.evvirio.nimrecord.data.recordings.RecordingsRepository.RecordingItem
import com.evvirio.nimrecord.data.transcripts.LibraryRowActions
import com.evvirio.nimrecord.data.transcripts.TranscriptRepository
import com.evvirio.nimrecord.data.transcripts.TranscriptStatus
import com.evvirio.nimrecord.integrations.adb.ShellGrantGate
import com.evvirio.nimrecord.transcription.model.ModelRepository
import com.evvirio.nimrecord.transcription.model.TranscriptionModel
import com.evvirio.nimrecord.ui.common.CvScaffold
import com.evvirio.nimrecord.ui.common.MergeProgressState
import com.evvirio.nimrecord.ui.common.PageSearchField
import com.evvirio.nimrecord.ui.common.RecordingLabel
import com.evvirio.nimrecord.ui.common.TranscribingPill
import com.evvirio.nimrecord.ui.common.TranscribingSheet
import com.evvirio.nimrecord.ui.common.rememberExportLabels
import com.evvirio.nimrecord.ui.common.rememberPageSearch
import com.evvirio.nimrecord.ui.common.rememberTranscribingPillState
import com.evvirio.nimrecord.ui.navigation.HomeSection
import com.evvirio.nimrecord.ui.viewmodels.HomeViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Home: the hub, the recordings list, the transcripts and the summaries ([section], switched by the bottom bar),
 * and over them the playback view of one recording or the transcript of one. [openRecording] opens a recording's
 * playback (e.g. from a notification).
 */
@Composable
fun HomeScreen(
    section: HomeSection,
    onSelectSection: (HomeSection) -> Unit,
    onOpenSettings: (SettingsScope) -> Unit,
    openRecording: String? = null,
    onOpenRecordingHandled: () -> Unit = {},
    modifier: Modifier = Modifier,
    viewModel: HomeViewModel = viewModel(),
) {
    val context = LocalContext.current
    val uiState = viewModel.uiState.collectAsState()
    val playback by viewModel.playbackState.collectAsState()
    val libraryRecordings = uiState.value.recordings
    val transcriptScope = rememberCoroutineScope()
    val mergeScope = rememberCoroutineScope()
    val listScope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    val playbackFor = rememberSaveable { mutableStateOf<String?>(null) }
    val transcriptFor = rememberSaveable { mutableStateOf<String?>(null) }
    val recordingsSelecting = remember { mutableStateOf(false) }
    val selection = remember { mutableStateOf<Set<Uri>>(emptySet()) }
    val mergeFor = remember { mutableStateOf<RecordingItem?>(null) }
    val unMergeFor = remember { mutableStateOf<RecordingItem?>(null) }
    val unMergeLabels = remember { mutableStateOf<List<String>>(emptyList()) }
    val mergeProgress = remember { mutableStateOf<MergeProgressState?>(null) }
    val deleteTranscriptFor = remember { mutableStateOf<String?>(null) }
    val deleteSummaryFor = remember { mutableStateOf<String?>(null) }
    val libraryPicked = remember { mutableStateOf<Set<String>>(emptySet()) }
    val libraryDeleting = remember { mutableStateOf<LibraryRowActions.Page?>(null) }
    val libraryTitleOf: (String) -> String = { RecordingLabel.forDisplayName(libraryRecordings, it) }
    val librarySpeakerLabels = rememberLibrarySpeakerLabels()
    val libraryExportLabels = rememberExportLabels()
    val transcribing by rememberTranscribingPillState()
    val transcribingSheet = remember { mutableStateOf(false) }
    val statuses by remember(libraryRecordings) {
        TranscriptRepository.statusesFor(context, libraryRecordings.map { it.displayName })
    }.collectAsState(emptyMap())

    LaunchedEffect(openRecording) {
        if (openRecording != null) {
            playbackFor.value = openRecording
            onOpenRecordingHandled()
        }
    }
    LaunchedEffect(section) { libraryPicked.value = emptySet() }

    val enqueueTranscription: (String, String) -> Unit = { n, lang ->
        transcriptScope.launch(block = HomeScreenHomeScreenEnqueueTranscriptionClosure1x1x1(context, n, lang))
    }
    val tooLongMinutes = remember { mutableStateOf<Int?>(null) }
    val confirmTranscribe = remember { mutableStateOf<Triple<String, Long?, String>?>(null) }
    val askLanguageFor = remember { mutableStateOf<String?>(null) }
    val noModel = remember { mutableStateOf(false) }
    val continueTranscription: (String, String) -> Unit = { n, lang ->
        val prefs = AppPreferences(context)
        val model = TranscriptionModel.fromId(prefs.transcriptionModelId) ?: TranscriptionModel.DEFAULT
        transcriptScope.launch(
            block = HomeScreenHomeScreenContinueTranscriptionClosure1x1x1(prefs, model, n, lang, libraryRecordings, context, tooLongMinutes, confirmTranscribe),
        )
    }
    // The gate before a transcription: a model installed, the language asked when wanted, then length and confirmation.
    val startTranscription: (String) -> Unit = { n ->
        val prefs = AppPreferences(context)
        when {
            !ModelRepository.isInstalled(context, TranscriptionModel.fromId(prefs.transcriptionModelId) ?: TranscriptionModel.DEFAULT) -> noModel.value = true
            prefs.transcriptionAskLanguage -> askLanguageFor.value = n
            else -> continueTranscription(n, prefs.transcriptionLanguage ?: AppPreferences.DefaultsValue.TRANSCRIPTION_LANGUAGE)
        }
    }

    val openName = playbackFor.value
    val openItem = openName?.let { n -> libraryRecordings.firstOrNull { it.displayName == n } }
    val transcriptName = transcriptFor.value
    when {
        openName != null && openItem != null -> {
            BackHandler { playbackFor.value = null }
            val isFavourite = remember(openName) { derivedStateOf { openName in uiState.value.favourites } }
            PlaybackScreen(
                item = openItem,
                title = libraryTitleOf(openName),
                playback = playback,
                isFavourite = isFavourite.value,
                tags = uiState.value.assignments[openName].orEmpty(),
                modifier = modifier,
                actions = PlaybackActions(
                    onBack = { playbackFor.value = null },
                    onPlay = { viewModel.play(openItem.uri) },
                    onPause = viewModel::pausePlayback,
                    onResume = viewModel::resumePlayback,
                    onSeek = viewModel::seekTo,
                    onSkip = viewModel::skip,
                    onCycleSpeed = viewModel::cycleSpeed,
                    onNoteChange = { text -> transcriptScope.launch(block = HomeScreenHomeScreenClosure14x3x1x1(context, openName, text)) },
                    onPlayFromFlag = { atMs -> viewModel.playFrom(openItem.uri, atMs.toInt()) },
                    onRemoveFlag = { atMs -> transcriptScope.launch(block = HomeScreenHomeScreenClosure14x5x1x1(context, openName, atMs)) },
                    onToggleFavourite = { transcriptScope.launch(block = HomeScreenHomeScreenClosure14x6x1x1(context, openName, isFavourite)) },
                    onAddTag = { text -> transcriptScope.launch(block = HomeScreenHomeScreenClosure14x7x1x1(context, openName, text)) },
                    onRemoveTag = { tag -> transcriptScope.launch(block = HomeScreenHomeScreenClosure14x8x1x1(context, openName, tag)) },
                    onRenameTag = { tag, newName -> transcriptScope.launch(block = HomeScreenHomeScreenClosure14x9x1x1(context, tag, newName)) },
                    onDeleteTagEverywhere = { tag -> transcriptScope.launch(block = HomeScreenHomeScreenClosure14x10x1x1(context, tag)) },
                ),
            )
        }
        transcriptName != null -> {
            BackHandler { transcriptFor.value = null }
            TranscriptScreen(
                displayName = transcriptName,
                title = libraryTitleOf(transcriptName),
                speakers = librarySpeakerLabels,
                hasRecording = libraryRecordings.any { it.displayName == transcriptName },
                onBack = { transcriptFor.value = null },
                onRetry = startTranscription,
                onOpenAudio = { n -> transcriptFor.value = null; playbackFor.value = n },
                onShare = { n ->
                    transcriptScope.launch(block = HomeScreenHomeScreenClosure23x1x1(context, n, libraryTitleOf, librarySpeakerLabels, libraryExportLabels))
                },
                onSave = { n, format ->
                    transcriptScope.launch(block = HomeScreenHomeScreenClosure24x1x1(context, n, libraryTitleOf, format, librarySpeakerLabels, libraryExportLabels))
                },
                onDelete = { n -> deleteTranscriptFor.value = n },
                onNoteChange = { text -> transcriptScope.launch(block = HomeScreenHomeScreenClosure45x11x1x1(context, transcriptName, text)) },
                modifier = modifier,
            )
        }
        else -> Scaffold(
            modifier = modifier,
            bottomBar = {
                NavigationBar {
                    HomeSection.entries.forEach { s ->
                        NavigationBarItem(
                            selected = s == section,
                            onClick = { onSelectSection(s) },
                            icon = { Icon(sectionIcon(s), null) },
                            label = { Text(stringResource(sectionLabel(s))) },
                        )
                    }
                }
            },
        ) { padding ->
            Box(Modifier.padding(padding)) {
                when (section) {
                    HomeSection.Hub -> {
                        val grantBlockedBy by produceState<ShellGrantGate.OemGate?>(
                            null, uiState.value.status, producer = HomeScreenHomeScreenGrantBlockedByClosure17x1x2x1(uiState, context),
                        )
                        Column {
                            TranscribingPill(transcribing, onClick = { transcribingSheet.value = true })
                            HomeHub(uiState.value, grantBlockedBy, viewModel) { onOpenSettings(SettingsGroups.scopeFor(section)) }
                        }
                    }
                    HomeSection.Recordings -> RecordingsPage(
                        state = uiState.value,
                        viewModel = viewModel,
                        recordingsSelecting = recordingsSelecting,
                        selection = selection,
                        listState = listState,
                        listScope = listScope,
                    ) { item ->
                        val s = uiState.value
                        RecordingRow(
                            item = item,
                            playback = playback,
                            transcript = statuses[item.displayName] ?: TranscriptStatus.NONE,
                            isFavourite = item.displayName in s.favourites,
                            tags = s.assignments[item.displayName].orEmpty(),
                            selecting = recordingsSelecting.value,
                            selected = item.uri in selection.value,
                            onUnMerge = if (item.displayName in s.mergedNames) {
                                HomeScreenHomeScreenClosure35x1x1x1x6x1x1(mergeScope, viewModel, item, unMergeLabels, unMergeFor)
                            } else null,
                            onToggleSelected = HomeScreenHomeScreenClosure35x1x1x1x6x2x1(item, recordingsSelecting, selection),
                            onPlayUri = HomeScreenHomeScreenClosure35x1x1x1x6x3x1(item, viewModel, playbackFor),
                            onOpenPlayback = HomeScreenHomeScreenClosure35x1x1x1x6x4x1(item, playbackFor),
                            onPause = HomeScreenHomeScreenClosure35x1x1x1x6x5x1(viewModel),
                            onResume = HomeScreenHomeScreenClosure35x1x1x1x6x6x1(viewModel),
                            onSeek = HomeScreenHomeScreenClosure35x1x1x1x6x7x1(viewModel),
                            onDeleteAll = HomeScreenHomeScreenClosure35x1x1x1x6x8x1(viewModel, item),
                            onDeleteUri = HomeScreenHomeScreenClosure35x1x1x1x6x9x1(viewModel),
                            onTranscribe = HomeScreenHomeScreenClosure35x1x1x1x6x10x1(startTranscription, item),
                            onOpenTranscript = HomeScreenHomeScreenClosure35x1x1x1x6x11x1(item, transcriptFor),
                            onRetryTranscript = HomeScreenHomeScreenClosure35x1x1x1x6x12x1(startTranscription, item),
                            onMerge = if (MergeCandidates.of(item, s.recordings).isNotEmpty()) {
                                HomeScreenHomeScreenClosure35x1x1x1x6x13x1(item, mergeFor)
                            } else null,
                        )
                    }
                    HomeSection.Transcripts -> TranscriptsScreen(
                        recordings = libraryRecordings,
                        transcribing = transcribing,
                        selection = librarySelection(libraryPicked, libraryDeleting, LibraryRowActions.Page.Transcripts),
                        onOpen = { n -> transcriptFor.value = n },
                        onRetry = startTranscription,
                        onTranscribe = startTranscription,
                        onOpenAudio = { n -> playbackFor.value = n },
                        onShare = { n ->
                            transcriptScope.launch(block = HomeScreenHomeScreenClosure23x1x1(context, n, libraryTitleOf, librarySpeakerLabels, libraryExportLabels))
                        },
                        onSave = { n, format ->
                            transcriptScope.launch(block = HomeScreenHomeScreenClosure24x1x1(context, n, libraryTitleOf, format, librarySpeakerLabels, libraryExportLabels))
                        },
                        onDelete = { n -> deleteTranscriptFor.value = n },
                    )
                    HomeSection.Summaries -> SummariesScreen(
                        recordings = libraryRecordings,
                        selection = librarySelection(libraryPicked, libraryDeleting, LibraryRowActions.Page.Summaries),
                        onOpen = { n -> transcriptFor.value = n },
                        onShare = { n ->
                            transcriptScope.launch(block = HomeScreenHomeScreenClosure29x1x1(context, n, libraryTitleOf, librarySpeakerLabels, libraryExportLabels))
                        },
                        onSave = { n, format ->
                            transcriptScope.launch(block = HomeScreenHomeScreenClosure30x1x1(context, n, libraryTitleOf, format, librarySpeakerLabels, libraryExportLabels))
                        },
                        onDelete = { n -> deleteSummaryFor.value = n },
                    )
                }
            }
        }
    }

    if (transcribingSheet.value) TranscribingSheet(transcribing, libraryRecordings, { transcribingSheet.value = false }, { transcribingSheet.value = false })
    mergeFor.value?.let { primary ->
        MergeDialog(primary, MergeCandidates.of(primary, libraryRecordings), onDismiss = { mergeFor.value = null }) { others ->
            mergeFor.value = null
            mergeProgress.value = MergeProgressState(isUnMerge = false, current = 0, total = others.size + 1)
            viewModel.merge(
                primary.displayName, others.map { it.displayName },
                { part -> mergeProgress.value = mergeProgress.value?.copy(current = part) },
                { phase -> mergeProgress.value = mergeProgress.value?.copy(phase = phase, finished = phase == MergePhase.COMPLETED) },
                { outcome -> mergeProgress.value = mergeProgress.value?.copy(finished = true, detail = outcomeText(context, outcome)) },
            )
        }
    }
    unMergeFor.value?.let { merged ->
        AlertDialog(
            onDismissRequest = { unMergeFor.value = null },
            title = { Text(stringResource(R.string.home_unmerge_title)) },
            text = { Text(stringResource(R.string.home_unmerge_body, unMergeLabels.value.joinToString("\n"))) },
            confirmButton = {
                TextButton(onClick = {
                    unMergeFor.value = null
                    mergeProgress.value = MergeProgressState(isUnMerge = true, current = 0, total = unMergeLabels.value.size)
                    viewModel.unMerge(
                        merged.displayName,
                        { part, _ -> mergeProgress.value = mergeProgress.value?.copy(current = part) },
                        { outcome -> mergeProgress.value = mergeProgress.value?.copy(finished = true, detail = outcomeText(context, outcome)) },
                    )
                }) { Text(stringResource(R.string.home_unmerge)) }
            },
            dismissButton = { TextButton(onClick = { unMergeFor.value = null }) { Text(stringResource(R.string.common_cancel)) } },
        )
    }
    mergeProgress.value?.let { p ->
        AlertDialog(
            onDismissRequest = { if (p.finished) mergeProgress.value = null },
            title = { Text(stringResource(if (p.isUnMerge) R.string.home_unmerging else R.string.home_merging)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(p.detail.ifEmpty { stringResource(R.string.home_merge_part, p.current, p.total) })
                    if (!p.finished) LinearProgressIndicator()
                }
            },
            confirmButton = { if (p.finished) TextButton(onClick = { mergeProgress.value = null }) { Text(stringResource(R.string.general_close)) } },
        )
    }
    confirmTranscribe.value?.let { (n, estMs, lang) ->
        if (!AppPreferences(context).transcriptionConfirmBeforeRun) {
            LaunchedEffect(n) { confirmTranscribe.value = null; enqueueTranscription(n, lang) }
        } else AlertDialog(
            onDismissRequest = { confirmTranscribe.value = null },
            title = { Text(stringResource(R.string.home_transcribe)) },
            text = { Text(stringResource(R.string.home_transcribe_confirm, libraryTitleOf(n), ((estMs ?: 0L) / 60_000L).coerceAtLeast(1L))) },
            confirmButton = { TextButton(onClick = { confirmTranscribe.value = null; enqueueTranscription(n, lang) }) { Text(stringResource(R.string.home_transcribe)) } },
            dismissButton = { TextButton(onClick = { confirmTranscribe.value = null }) { Text(stringResource(R.string.common_cancel)) } },
        )
    }
    tooLongMinutes.value?.let { minutes ->
        AlertDialog(
            onDismissRequest = { tooLongMinutes.value = null },
            text = { Text(stringResource(R.string.home_transcribe_too_long, minutes)) },
            confirmButton = { TextButton(onClick = { tooLongMinutes.value = null }) { Text(stringResource(R.string.general_close)) } },
        )
    }
    askLanguageFor.value?.let { n ->
        var language by remember(n) { mutableStateOf(AppPreferences(context).transcriptionLanguage) }
        AlertDialog(
            onDismissRequest = { askLanguageFor.value = null },
            title = { Text(stringResource(R.string.transcription_language_label)) },
            text = { TranscriptionLanguageField(language) { language = it } },
            confirmButton = {
                TextButton(onClick = {
                    askLanguageFor.value = null
                    continueTranscription(n, language ?: AppPreferences.DefaultsValue.TRANSCRIPTION_LANGUAGE)
                }) { Text(stringResource(R.string.home_transcribe)) }
            },
            dismissButton = { TextButton(onClick = { askLanguageFor.value = null }) { Text(stringResource(R.string.common_cancel)) } },
        )
    }
    if (noModel.value) {
        AlertDialog(
            onDismissRequest = { noModel.value = false },
            text = { Text(stringResource(R.string.home_transcribe_no_model)) },
            confirmButton = { TextButton(onClick = { noModel.value = false; onOpenSettings(SettingsScope.TRANSCRIPTS) }) { Text(stringResource(R.string.general_settings)) } },
            dismissButton = { TextButton(onClick = { noModel.value = false }) { Text(stringResource(R.string.common_cancel)) } },
        )
    }
    deleteTranscriptFor.value?.let { n ->
        LibraryDeleteDialog(LibraryRowActions.Page.Transcripts, 1, onDismiss = { deleteTranscriptFor.value = null }) {
            transcriptScope.launch(block = HomeScreenHomeScreenClosure54x1x1x1(context, n))
            deleteTranscriptFor.value = null
        }
    }
    deleteSummaryFor.value?.let { n ->
        LibraryDeleteDialog(LibraryRowActions.Page.Summaries, 1, onDismiss = { deleteSummaryFor.value = null }) {
            transcriptScope.launch(block = HomeScreenHomeScreenClosure55x1x1x1(context, n))
            deleteSummaryFor.value = null
        }
    }
    libraryDeleting.value?.let { page ->
        val picked = libraryPicked.value.toList()
        LibraryDeleteDialog(page, picked.size, onDismiss = { libraryDeleting.value = null }) {
            transcriptScope.launch(block = HomeScreenHomeScreenClosure57x1x1(picked, page, context))
            libraryPicked.value = emptySet()
            libraryDeleting.value = null
        }
    }
}

/** The selection of a library page: rows picked by name, deleted together behind a dialog. */
private fun librarySelection(
    picked: MutableState<Set<String>>,
    deleting: MutableState<LibraryRowActions.Page?>,
    page: LibraryRowActions.Page,
) = LibrarySelectionUi(
    selected = picked.value,
    onToggle = { n -> picked.value = if (n in picked.value) picked.value - n else picked.value + n },
    onClear = { picked.value = emptySet() },
    onDelete = { deleting.value = page },
)

/** The recordings list: favourites, tag and order filters, the rows, and a button back to the top. */
@Composable
private fun RecordingsPage(
    state: HomeViewModel.HomeUiState,
    viewModel: HomeViewModel,
    recordingsSelecting: MutableState<Boolean>,
    selection: MutableState<Set<Uri>>,
    listState: LazyListState,
    listScope: CoroutineScope,
    row: @Composable (RecordingItem) -> Unit,
) {
    val search = rememberPageSearch(TranscriptRepository.PageIndex.RECORDINGS, state.recordings)
    val visible = state.visibleRecordings.filter { !search.isActive || it.displayName in search.excerpts }
    CvScaffold(
        title = stringResource(R.string.home_section_recordings),
        bottomBar = {
            if (recordingsSelecting.value) BottomAppBar {
                Text(stringResource(R.string.home_selected, selection.value.size), Modifier.weight(1f).padding(start = 16.dp))
                TextButton(onClick = {
                    viewModel.deleteUris(selection.value.toList())
                    selection.value = emptySet()
                    recordingsSelecting.value = false
                }) { Text(stringResource(R.string.home_delete)) }
                TextButton(onClick = { selection.value = emptySet(); recordingsSelecting.value = false }) { Text(stringResource(R.string.common_cancel)) }
            }
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            LazyColumn(Modifier.fillMaxSize(), state = listState) {
                item { PageSearchField(search, R.string.home_search_notes) }
                item {
                    LazyRow(Modifier.padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        item {
                            FilterChip(state.favouritesOnly, { viewModel.setFavouritesOnly(!state.favouritesOnly) }, { Text(stringResource(R.string.home_filter_favourites)) })
                        }
                        item {
                            val next = HomeViewModel.SortOrder.entries.let { it[(state.sortOrder.ordinal + 1) % it.size] }
                            FilterChip(false, { viewModel.setSortOrder(next) }, { Text(stringResource(sortLabel(state.sortOrder))) })
                        }
                        items(state.tagCounts, key = { it.key }) { (tag, count) ->
                            FilterChip(
                                state.tagFilter == tag,
                                { viewModel.setTagFilter(if (state.tagFilter == tag) null else tag) },
                                { Text(stringResource(R.string.home_filter_tag, tag, count)) },
                            )
                        }
                    }
                }
                if (!state.isLoading && visible.isEmpty() && !search.isActive) item { Text(stringResource(R.string.home_empty), Modifier.padding(16.dp)) }
                items(visible, key = { it.displayName }) { item ->
                    row(item)
                    search.excerpts[item.displayName]?.let { Text(it.text, Modifier.padding(start = 64.dp, end = 16.dp, bottom = 8.dp)) }
                }
            }
            AnimatedVisibility(listState.firstVisibleItemIndex > 3, Modifier.align(Alignment.BottomEnd).padding(16.dp)) {
                FilledTonalButton(onClick = { listScope.launch(block = HomeScreenHomeScreenClosure35x1x2x1x1x1(listState)) }) {
                    Icon(Icons.Default.KeyboardArrowUp, stringResource(R.string.home_to_top))
                }
            }
        }
    }
}

/** Picks which of [candidates] (same caller) to merge into [primary]. */
@Composable
private fun MergeDialog(primary: RecordingItem, candidates: List<RecordingItem>, onDismiss: () -> Unit, onMerge: (List<RecordingItem>) -> Unit) {
    val picked = remember(primary) { mutableStateOf(candidates.toSet()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.home_merge_title)) },
        text = {
            Column {
                candidates.forEach { c ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(c in picked.value, { on -> picked.value = if (on) picked.value + c else picked.value - c })
                        Text(c.displayName)
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = { onMerge(picked.value.toList()) }, enabled = picked.value.isNotEmpty()) { Text(stringResource(R.string.home_merge)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.common_cancel)) } },
    )
}

private fun outcomeText(context: Context, outcome: MergeService.Outcome): String = when (outcome) {
    is MergeService.Outcome.Merged -> context.getString(R.string.home_merge_done, outcome.displayName)
    is MergeService.Outcome.UnMerged -> context.getString(R.string.home_unmerge_done, outcome.displayNames.size)
    is MergeService.Outcome.Failed -> context.getString(R.string.home_merge_failed, outcome.reason)
}

private fun sectionIcon(s: HomeSection) = when (s) {
    HomeSection.Hub -> Icons.Default.Home
    HomeSection.Recordings -> Icons.Default.LibraryMusic
    HomeSection.Transcripts -> Icons.AutoMirrored.Filled.Article
    HomeSection.Summaries -> Icons.Default.Summarize
}

private fun sectionLabel(s: HomeSection) = when (s) {
    HomeSection.Hub -> R.string.home_section_hub
    HomeSection.Recordings -> R.string.home_section_recordings
    HomeSection.Transcripts -> R.string.home_section_transcripts
    HomeSection.Summaries -> R.string.home_section_summaries
}

private fun sortLabel(order: HomeViewModel.SortOrder) = when (order) {
    HomeViewModel.SortOrder.NEWEST -> R.string.home_sort_newest
    HomeViewModel.SortOrder.OLDEST -> R.string.home_sort_oldest
    HomeViewModel.SortOrder.NAME -> R.string.home_sort_name
    HomeViewModel.SortOrder.LONGEST -> R.string.home_sort_longest
}
