package com.evvirio.nimrecord.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.evvirio.nimrecord.R

/** A library page's multi-selection: the [selected] rows by name, and what the page may do with them. */
data class LibrarySelectionUi(
    val selected: Set<String>,
    val onToggle: (String) -> Unit,
    val onClear: () -> Unit,
    val onDelete: () -> Unit,
) {
    /** Rows toggle instead of opening while anything is selected. */
    val active: Boolean get() = selected.isNotEmpty()
}

/** The bar shown while [selection] is active: the count, clear and delete. */
@Composable
fun LibrarySelectionBar(selection: LibrarySelectionUi) {
    if (!selection.active) return
    BottomAppBar {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = selection.onClear) {
                Icon(Icons.Default.Close, contentDescription = stringResource(R.string.common_cancel))
            }
            Text(stringResource(R.string.library_selected, selection.selected.size), Modifier.weight(1f))
            IconButton(onClick = selection.onDelete) {
                Icon(Icons.Default.Delete, contentDescription = stringResource(R.string.library_delete))
            }
        }
    }
}
