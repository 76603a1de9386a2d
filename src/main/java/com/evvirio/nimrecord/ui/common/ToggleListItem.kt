/*
 * Renders one boolean setting as a list row and previews it in both states. The composable holds
 * no state of its own: the caller supplies `checked` and must write back the value passed to
 * `onCheckedChange`, or the switch will not move. A tap on the row and a tap on the switch both
 * reach that same callback.
 */
package com.evvirio.nimrecord.ui.common

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.evvirio.nimrecord.ui.theme.CallVaultTheme

// List item on a transparent container with a trailing Switch; tapping the row toggles the value.
// Label and description are dimmed when the item is disabled.
@Composable
fun ToggleListItem(
    label: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    description: String? = null,
    enabled: Boolean = true,
) {
    // When `enabled` is false, both text colors are drawn at alpha 0.38. Otherwise alpha 1f leaves
    // the theme colors unchanged.
    val disabledAlpha = if (enabled) 1f else 0.38f
    // The row's click handler passes `!checked` and the Switch passes its own new value, so both
    // routes deliver the flipped value. With `enabled` false, both handlers are off.
    ListItem(
        headlineContent = {
            Text(text = label, color = MaterialTheme.colorScheme.onSurface.copy(alpha = disabledAlpha))
        },
        supportingContent = if (description != null) {
            {
                Text(
                    text = description,
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = disabledAlpha),
                )
            }
        } else {
            // Passing null instead of an empty lambda leaves the supporting slot empty when there
            // is no description.
            null
        },
        modifier = modifier.clickable(enabled = enabled) { onCheckedChange(!checked) },
        trailingContent = {
            Switch(
                checked = checked,
                onCheckedChange = onCheckedChange,
                enabled = enabled,
            )
        },
        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
    )
}

@Preview
@Composable
private fun PreviewToggleListItem() {
    CallVaultTheme(false) {
        Column(modifier = Modifier.padding(16.dp)) {
            // An enabled item with a no-op callback, so tapping it in the preview changes nothing.
            ToggleListItem(
                label = "Launch on company WiFi",
                description = "Opens the app automatically when connected to a company WiFi network.",
                checked = true,
                onCheckedChange = {},
            )
            // A disabled item, showing the dimmed text and the inactive switch.
            ToggleListItem(
                label = "Always-on notification",
                description = "Always on",
                checked = true,
                onCheckedChange = {},
                enabled = false,
            )
        }
    }
}
