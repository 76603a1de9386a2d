package com.evvirio.nimrecord.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import com.evvirio.nimrecord.R
import com.evvirio.nimrecord.data.transcripts.LibraryRowActions
import com.evvirio.nimrecord.data.transcripts.export.TranscriptFormat
import com.evvirio.nimrecord.ui.common.ConfirmDialog

/** A library row's overflow menu: share, save in one of [formats], delete, as [menu] allows. */
@Composable
fun LibraryRowMenu(
    menu: LibraryRowActions.Menu,
    formats: List<TranscriptFormat>,
    onShare: () -> Unit,
    onSave: (TranscriptFormat) -> Unit,
    onDelete: () -> Unit,
) {
    var open by remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { open = true }) {
            Icon(Icons.Default.MoreVert, contentDescription = stringResource(R.string.library_more))
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            if (menu.canShare) {
                DropdownMenuItem(text = { Text(stringResource(R.string.library_share)) }, onClick = { open = false; onShare() })
            }
            if (menu.canSave) {
                for (format in formats) {
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.library_save_as, format.extension.uppercase())) },
                        onClick = { open = false; onSave(format) },
                    )
                }
            }
            if (menu.canDelete) {
                DropdownMenuItem(text = { Text(stringResource(R.string.library_delete)) }, onClick = { open = false; onDelete() })
            }
        }
    }
}

/** Asks before [count] transcripts or summaries of [page] are deleted. */
@Composable
fun LibraryDeleteDialog(page: LibraryRowActions.Page, count: Int, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    val title = when (page) {
        LibraryRowActions.Page.Transcripts -> R.string.library_delete_transcripts_title
        LibraryRowActions.Page.Summaries -> R.string.library_delete_summaries_title
    }
    ConfirmDialog(
        title = stringResource(title, count),
        body = stringResource(R.string.library_delete_body),
        confirmLabel = stringResource(R.string.library_delete),
        onDismiss = onDismiss,
        onConfirm = onConfirm,
    )
}
