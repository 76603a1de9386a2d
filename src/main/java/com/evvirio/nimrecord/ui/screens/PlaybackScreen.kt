package com.evvirio.nimrecord.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.InputChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.evvirio.nimrecord.R
import com.evvirio.nimrecord.data.recordings.RecordingsRepository.RecordingItem
import com.evvirio.nimrecord.data.transcripts.db.TranscriptDatabase
import com.evvirio.nimrecord.data.waveform.RecordingExtrasRepository
import com.evvirio.nimrecord.ui.common.CvCard
import com.evvirio.nimrecord.ui.common.CvScaffold
import com.evvirio.nimrecord.ui.common.WaveformView
import com.evvirio.nimrecord.ui.common.rememberNoteDraft
import com.evvirio.nimrecord.ui.viewmodels.PlaybackControls
import com.evvirio.nimrecord.ui.viewmodels.RecordingPlaybackController.Phase
import com.evvirio.nimrecord.ui.viewmodels.RecordingPlaybackController.PlaybackState

/** Callbacks of the playback view. */
class PlaybackActions(
    val onBack: () -> Unit,
    val onPlay: () -> Unit,
    val onPause: () -> Unit,
    val onResume: () -> Unit,
    val onSeek: (Int) -> Unit,
    val onSkip: (Int) -> Unit,
    val onCycleSpeed: () -> Unit,
    val onNoteChange: (String) -> Unit,
    val onPlayFromFlag: (Long) -> Unit,
    val onRemoveFlag: (Long) -> Unit,
    val onToggleFavourite: () -> Unit,
    val onAddTag: (String) -> Unit,
    val onRemoveTag: (String) -> Unit,
    val onRenameTag: (String, String) -> Unit,
    val onDeleteTagEverywhere: (String) -> Unit,
)

/** One recording: the player with its waveform, the note, the flagged moments, the star and the tags. */
@Composable
fun PlaybackScreen(
    item: RecordingItem,
    title: String,
    playback: PlaybackState,
    isFavourite: Boolean,
    tags: Set<String>,
    actions: PlaybackActions,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val name = item.displayName
    val dao = remember(context) { TranscriptDatabase.get(context) }
    val note by remember(name) { dao.noteDao().observeNote(name) }.collectAsState(null)
    val flags by remember(name) { dao.flagDao().observeFor(name) }.collectAsState(emptyList())
    val peaks by produceState(FloatArray(0), name) { value = RecordingExtrasRepository.waveform(context, name, item.uri) }
    val active = playback.activeUri == item.uri
    val duration = if (active && playback.durationMs > 0) playback.durationMs else ((item.durationSeconds ?: 0L) * 1000).toInt()
    val position = if (active) playback.positionMs else 0
    CvScaffold(title = title, modifier = modifier, onBack = actions.onBack) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            CvCard {
                WaveformView(peaks, if (duration > 0) position.toFloat() / duration else 0f, { f -> actions.onSeek((f * duration).toInt()) })
                Slider(
                    value = position.toFloat(),
                    onValueChange = { actions.onSeek(it.toInt()) },
                    valueRange = 0f..duration.coerceAtLeast(1).toFloat(),
                    enabled = active,
                )
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                    Text("${formatClock(position)} / ${formatClock(duration)}", style = MaterialTheme.typography.bodySmall)
                    TextButton(onClick = { actions.onSkip(-PlaybackControls.SKIP_MS) }, enabled = active) { Text(stringResource(R.string.playback_back_10)) }
                    FilledIconButton(onClick = {
                        when {
                            !active || playback.phase == Phase.ERROR || playback.phase == Phase.IDLE -> actions.onPlay()
                            playback.phase == Phase.PLAYING -> actions.onPause()
                            else -> actions.onResume()
                        }
                    }) {
                        val playing = active && playback.phase == Phase.PLAYING
                        Icon(
                            if (playing) Icons.Default.Pause else Icons.Default.PlayArrow,
                            contentDescription = stringResource(if (playing) R.string.playback_pause else R.string.playback_play),
                        )
                    }
                    TextButton(onClick = { actions.onSkip(PlaybackControls.SKIP_MS) }, enabled = active) { Text(stringResource(R.string.playback_forward_10)) }
                    TextButton(onClick = actions.onCycleSpeed) { Text(stringResource(R.string.playback_speed, playback.speed)) }
                }
                if (active && playback.phase == Phase.ERROR) Text(stringResource(R.string.playback_error), color = MaterialTheme.colorScheme.error)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = actions.onToggleFavourite) {
                    Icon(
                        if (isFavourite) Icons.Default.Star else Icons.Default.StarBorder,
                        contentDescription = stringResource(if (isFavourite) R.string.playback_unfavourite else R.string.playback_favourite),
                    )
                }
                Text(stringResource(R.string.playback_tags), style = MaterialTheme.typography.titleSmall)
            }
            TagChips(tags, actions)
            if (flags.isNotEmpty()) {
                Text(stringResource(R.string.playback_flags), style = MaterialTheme.typography.titleSmall)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    flags.forEach { atMs ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            AssistChip(
                                onClick = { actions.onPlayFromFlag(atMs) },
                                label = { Text(formatClock(atMs.toInt())) },
                                leadingIcon = { Icon(Icons.Default.Flag, null) },
                            )
                            IconButton(onClick = { actions.onRemoveFlag(atMs) }) {
                                Icon(Icons.Default.Close, contentDescription = stringResource(R.string.playback_remove_flag))
                            }
                        }
                    }
                }
            }
            val draft = rememberNoteDraft(note?.text.orEmpty(), name, actions.onNoteChange)
            OutlinedTextField(
                value = draft.text,
                onValueChange = draft::onChange,
                label = { Text(stringResource(R.string.playback_note_title)) },
                modifier = Modifier.fillMaxWidth(),
                minLines = 3,
            )
        }
    }
}

/** The recording's tags, each with remove/rename/delete-everywhere, and a chip to add one. */
@Composable
private fun TagChips(tags: Set<String>, actions: PlaybackActions) {
    var menuFor by remember { mutableStateOf<String?>(null) }
    var editing by remember { mutableStateOf<String?>(null) }
    var renaming by remember { mutableStateOf<String?>(null) }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        tags.sorted().forEach { tag ->
            InputChip(
                selected = true,
                onClick = { menuFor = tag },
                label = { Text(tag) },
                trailingIcon = {
                    IconButton(onClick = { actions.onRemoveTag(tag) }) {
                        Icon(Icons.Default.Close, contentDescription = stringResource(R.string.playback_remove_tag, tag))
                    }
                },
            )
            DropdownMenu(expanded = menuFor == tag, onDismissRequest = { menuFor = null }) {
                DropdownMenuItem(text = { Text(stringResource(R.string.playback_rename_tag)) }, onClick = { menuFor = null; renaming = tag; editing = tag })
                DropdownMenuItem(text = { Text(stringResource(R.string.playback_delete_tag_everywhere)) }, onClick = { menuFor = null; actions.onDeleteTagEverywhere(tag) })
            }
        }
        AssistChip(onClick = { renaming = null; editing = "" }, label = { Text(stringResource(R.string.playback_add_tag)) })
    }
    editing?.let { start ->
        var text by remember(start) { mutableStateOf(start) }
        AlertDialog(
            onDismissRequest = { editing = null },
            title = { Text(stringResource(if (renaming != null) R.string.playback_rename_tag else R.string.playback_add_tag)) },
            text = { OutlinedTextField(value = text, onValueChange = { text = it }, singleLine = true) },
            confirmButton = {
                TextButton(onClick = {
                    renaming?.let { actions.onRenameTag(it, text) } ?: actions.onAddTag(text)
                    editing = null
                }) { Text(stringResource(R.string.common_confirm)) }
            },
            dismissButton = { TextButton(onClick = { editing = null }) { Text(stringResource(R.string.common_cancel)) } },
        )
    }
}

/** m:ss of [ms]. */
internal fun formatClock(ms: Int): String {
    val s = (ms / 1000).coerceAtLeast(0)
    return "%d:%02d".format(s / 60, s % 60)
}
