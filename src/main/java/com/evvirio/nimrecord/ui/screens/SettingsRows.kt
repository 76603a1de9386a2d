package com.evvirio.nimrecord.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.evvirio.nimrecord.R

/** When true, rows show their descriptions behind an info button instead of under the title. */
val LocalSettingsDescriptionsAsInfo: ProvidableCompositionLocal<Boolean> = compositionLocalOf { false }

/** The non-blank [parts] as paragraphs; null when none is left. */
fun joinExplanations(vararg parts: String?): String? =
    parts.filterNot { it.isNullOrBlank() }.joinToString("\n\n").ifEmpty { null }

/**
 * A setting with a switch. [explanation] is only offered behind the info button (the rows that pass it
 * show the same text below them); an unsupported row ([isSupported] false) is shown disabled.
 */
@Composable
fun SettingsToggleRow(
    title: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    icon: ImageVector? = null,
    description: String? = null,
    enabled: Boolean = true,
    showDivider: Boolean = false,
    explanation: String? = null,
    isSupported: Boolean = true,
    indented: Boolean = false,
    showDescription: Boolean = true,
) {
    val active = enabled && isSupported
    val asInfo = LocalSettingsDescriptionsAsInfo.current
    Column {
        Row(
            Modifier.fillMaxWidth()
                .clickable(enabled = active) { onCheckedChange(!checked) }
                .padding(start = if (indented) 32.dp else 16.dp, end = 16.dp, top = 10.dp, bottom = 10.dp)
                .alpha(if (active) 1f else 0.5f),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            icon?.let {
                Icon(it, contentDescription = null)
                Spacer(Modifier.width(16.dp))
            }
            Column(Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.bodyLarge)
                if (description != null && showDescription && !asInfo) {
                    Text(description, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            val info = joinExplanations(description?.takeIf { asInfo }, explanation)
            if (info != null) SettingsInfoButton(title = title, description = info)
            Switch(checked = checked, onCheckedChange = onCheckedChange, enabled = active)
        }
        if (showDivider) HorizontalDivider()
    }
}

/** A row that opens something: [value] shows the current choice, [hint] a note below (in the error colour when [hintIsWarning]). */
@Composable
fun NavigationRow(
    icon: ImageVector,
    title: String,
    subtitle: String? = null,
    onClick: (() -> Unit)? = null,
    value: String? = null,
    hint: String? = null,
    hintIsWarning: Boolean = false,
    infoText: String? = null,
    iconDescription: String? = null,
    crossGroup: Boolean = false,
    showArrow: Boolean = onClick != null,
    enabled: Boolean = true,
) {
    val asInfo = LocalSettingsDescriptionsAsInfo.current
    Row(
        Modifier.fillMaxWidth()
            .clickable(enabled = enabled && onClick != null) { onClick?.invoke() }
            .padding(horizontal = 16.dp, vertical = 12.dp)
            .alpha(if (enabled) 1f else 0.5f),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = iconDescription)
        Spacer(Modifier.width(16.dp))
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyLarge)
            subtitle?.takeIf { it.isNotEmpty() }?.let {
                Text(it, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            value?.let { Text(it, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.primary) }
            hint?.takeIf { !asInfo || hintIsWarning }?.let {
                Text(
                    it,
                    style = MaterialTheme.typography.bodySmall,
                    color = if (hintIsWarning) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        val info = joinExplanations(hint?.takeIf { asInfo && !hintIsWarning }, infoText)
        if (info != null) SettingsInfoButton(title = title, description = info)
        if (showArrow) {
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                tint = if (crossGroup) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/** A collapsible section of the classic settings screen. */
@Composable
fun SettingsSection(
    title: String,
    expanded: Boolean,
    onToggle: () -> Unit,
    showDivider: Boolean = true,
    content: @Composable () -> Unit,
) {
    Column {
        ExpandableHeader(title, expanded, onToggle, MaterialTheme.typography.titleMedium)
        AnimatedVisibility(expanded) { Column { content() } }
        if (showDivider) HorizontalDivider()
    }
}

@Composable
fun SettingsSubSection(title: String, expanded: Boolean, onToggle: () -> Unit, content: @Composable () -> Unit) {
    Column(Modifier.padding(start = 8.dp)) {
        ExpandableHeader(title, expanded, onToggle, MaterialTheme.typography.titleSmall)
        AnimatedVisibility(expanded) { Column { content() } }
    }
}

@Composable
private fun ExpandableHeader(
    title: String,
    expanded: Boolean,
    onToggle: () -> Unit,
    style: androidx.compose.ui.text.TextStyle,
) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onToggle).padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, style = style, modifier = Modifier.weight(1f))
        Icon(if (expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore, contentDescription = null)
    }
}

@Composable
fun SettingsSubHeader(text: String, topPadding: Boolean = false) {
    Text(
        text,
        modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = if (topPadding) 24.dp else 12.dp, bottom = 4.dp),
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.primary,
    )
}

@Composable
fun SettingsHint(text: String) {
    Text(
        text,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

@Composable
fun ExplanationParagraph(text: String) {
    Text(text, modifier = Modifier.padding(vertical = 4.dp), style = MaterialTheme.typography.bodyMedium)
}

/** An info icon that opens [description] in a dialog titled [title]. */
@Composable
fun SettingsInfoButton(title: String, description: String) {
    var open by remember { mutableStateOf(false) }
    IconButton(onClick = { open = true }) {
        Icon(Icons.Outlined.Info, contentDescription = title)
    }
    if (open) {
        AlertDialog(
            onDismissRequest = { open = false },
            title = { Text(title) },
            text = { Text(description) },
            confirmButton = { TextButton(onClick = { open = false }) { Text(stringResource(R.string.general_continue)) } },
        )
    }
}

/** [content] with an info button for [label] beside it when there is an [info] text. */
@Composable
fun WithInfo(label: String, info: String?, content: @Composable () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) { content() }
        if (info != null) SettingsInfoButton(title = label, description = info)
    }
}

/** A drop-down field laid out as a settings row. */
@Composable
fun DropdownRow(content: @Composable () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) { content() }
}

/** Rows that belong to the row above them, set in under it. */
@Composable
fun NestedGroup(content: @Composable () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(start = 16.dp)) { content() }
}

/** A thin line between groups of rows. */
@Composable
fun SettingsDivider() {
    HorizontalDivider(Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
}

/** A row's explanation below it; with descriptions shown as info it sits behind the row's info button instead. */
@Composable
fun SettingsExplanation(text: String) {
    if (!LocalSettingsDescriptionsAsInfo.current) SettingsHint(text)
}

/** A short note under a field inside a [DropdownRow]. */
@Composable
fun HintText(text: String) {
    Text(
        text,
        modifier = Modifier.padding(top = 4.dp),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/** An explanation under a field inside a [DropdownRow]; behind the info button when descriptions are shown as info. */
@Composable
fun HintExplanation(text: String) {
    if (!LocalSettingsDescriptionsAsInfo.current) HintText(text)
}
