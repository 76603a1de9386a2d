/*
 * Provides the permissions screen's reusable composable lambdas as fields of one object, so
 * callers can place them as lazy-list items or column content. The header stacks an uppercased
 * eyebrow, a hero title with an info button and a section header. The USB row reads debugging
 * state from AdbShell and drives its ok flag and badge from that single value. The wireless card
 * wraps the toggle lambda in a CvCard, and the preview renders PermissionsContent with a fixed
 * status and a no-op continue.
 */
package com.evvirio.nimrecord.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Usb
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.evvirio.nimrecord.R
import com.evvirio.nimrecord.integrations.adb.AdbShell
import com.evvirio.nimrecord.onboarding.OnboardingStatus
import com.evvirio.nimrecord.ui.common.CvCard
import com.evvirio.nimrecord.ui.common.CvHero
import com.evvirio.nimrecord.ui.common.CvSectionHeader
import com.evvirio.nimrecord.ui.common.CvTone
import java.util.Locale

/**
 * Shared composable lambdas used by the permissions screen: its header, the USB debugging row,
 * the wireless-debugging card and a preview of the content.
 */
internal object PermissionsScreenComposables {
    /**
     * Uppercasing with Locale.ROOT keeps the eyebrow's casing the same under every device locale,
     * so language-specific rules such as Turkish dotted i do not change it.
     */
    internal val header: @Composable LazyItemScope.() -> Unit = {
        // Eyebrow, hero title with its info control, then the section header for the rows below.
        Text(
            stringResource(R.string.permissions_ui_eyebrow).uppercase(Locale.ROOT),
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelSmall,
        )
        Spacer(Modifier.height(8.dp))
        // Title + the info control on one row; the button sits top-end.
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // Weight 1f makes the hero take whatever width the unweighted info button leaves,
            // which keeps the button pinned at the row's end.
            CvHero(
                title = stringResource(R.string.permissions_ui_hero_title),
                modifier = Modifier.weight(1f),
                subtitle = stringResource(R.string.permissions_ui_hero_line),
            )
            // The dialog reuses the hero title but shows the longer hero_subtitle text, while the
            // hero itself shows only hero_line.
            SettingsInfoButton(
                dialogTitle = stringResource(R.string.permissions_ui_hero_title),
                text = stringResource(R.string.permissions_ui_hero_subtitle),
            )
        }
        Spacer(Modifier.height(6.dp))
        CvSectionHeader(
            label = stringResource(R.string.permissions_ui_section_label),
        )
    }

    /**
     * The state is queried directly during composition, not remembered. One isOff value feeds ok
     * (inverted) and both optional fields, so when debugging is on the label and tone are both
     * null and no badge appears.
     */
    internal val usbDebuggingRow: @Composable LazyItemScope.() -> Unit = {
        // USB debugging: shown without a toggle. When it's off the row nags with a "recommended" label.
        val usb = AdbShell.usbDebuggingState(LocalContext.current)
        val usbNag = usb.isOff
        PermissionRow(
            icon = Icons.Default.Usb,
            label = stringResource(R.string.permission_usb_debugging_label),
            description = stringResource(R.string.permission_usb_debugging_description),
            ok = !usbNag,
            optionalLabel = if (usbNag) stringResource(R.string.general_recommended) else null,
            optionalTone = if (usbNag) CvTone.Neutral else null,
        )
    }

    /**
     * Its ColumnScope receiver matches the content slot it is passed to in wirelessDebuggingCard.
     */
    internal val wirelessDebuggingToggle: @Composable ColumnScope.() -> Unit = {
        // The wireless-debugging always-on switch.
        WirelessDebuggingEnforceToggle()
    }

    /**
     * The tight 8dp by 4dp padding lets the switch row fill most of the card.
     */
    internal val wirelessDebuggingCard: @Composable LazyItemScope.() -> Unit = {
        CvCard(
            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
            content = wirelessDebuggingToggle,
        )
    }

    /**
     * The sample status mixes states: Shizuku is installed and granted but not running, and every
     * other flag is false.
     */
    internal val preview: @Composable () -> Unit = {
        PermissionsContent(
            status = OnboardingStatus.Status(
                shizukuInstalled = true,
                shizukuRunning = false,
                shizukuGranted = true,
                overlayGranted = false,
                notificationsAllowed = false,
                notificationsSupported = false,
                usageStatsGranted = false,
                batteryOptimizationExempt = false,
                deviceOwnerActive = false,
            ),
            onContinue = {},
        )
    }
}
