/*
 * Draws the localized imported label as a small pill in the primary-container colours, on top of
 * whatever the caller's modifier already sets.
 */
package com.evvirio.nimrecord.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.evvirio.nimrecord.R

@Composable
fun ImportedBadge(modifier: Modifier = Modifier) {
    // Modifier order matters here: clipping before background rounds the fill's corners, and
    // padding after background keeps the fill around the padded text.
    Text(
        text = stringResource(R.string.home_row_imported),
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onPrimaryContainer,
        modifier = modifier
            .clip(RoundedCornerShape(6.dp))
            .background(MaterialTheme.colorScheme.primaryContainer)
            .padding(PaddingValues(horizontal = 6.dp, vertical = 2.dp))
    )
}
