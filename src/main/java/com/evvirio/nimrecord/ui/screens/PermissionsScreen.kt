/*
 * Builds the onboarding permissions screen. PermissionsScreen owns three activity-result
 * launchers: one for a runtime permission, one for a folder-tree picker and one for the
 * battery-optimisation exemption. It hands them to the view model's grant flow, and
 * PermissionsContent draws the permission cards and a single bottom button. PermissionsContent
 * keeps local state for developer options, wireless debugging, privileged mode and Shizuku status,
 * and re-reads it on each ON_RESUME and whenever a backendRefresh counter that keys the remembered
 * lookups is bumped. The bottom button's label and action come from the status: on the ADB step it
 * walks through the build-number tap, wireless debugging and pairing, and otherwise it runs the
 * view model's grant flow. Mode switches run on the IO dispatcher and report progress and result
 * in a dialog.
 */
package com.evvirio.nimrecord.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BatteryStd
import androidx.compose.material.icons.filled.DeveloperMode
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.RecentActors
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.PreviewLightDark
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.evvirio.nimrecord.R
import com.evvirio.nimrecord.data.AppPreferences
import com.evvirio.nimrecord.data.PrivilegedMode
import com.evvirio.nimrecord.integrations.adb.AdbPairingService
import com.evvirio.nimrecord.integrations.adb.AdbShell
import com.evvirio.nimrecord.integrations.adb.DeveloperOptions
import com.evvirio.nimrecord.onboarding.OnboardingStatus
import com.evvirio.nimrecord.server.ModeSwitchResult
import com.evvirio.nimrecord.server.RecorderBackend
import com.evvirio.nimrecord.server.ShizukuBackend
import com.evvirio.nimrecord.server.ShizukuStatus
import com.evvirio.nimrecord.system.openAppSettings
import com.evvirio.nimrecord.system.openDeviceInfoSettings
import com.evvirio.nimrecord.system.openWirelessDebugging
import com.evvirio.nimrecord.system.storage.SafHelper
import com.evvirio.nimrecord.ui.common.CvCard
import com.evvirio.nimrecord.ui.common.CvPrimaryButton
import com.evvirio.nimrecord.ui.common.CvStatusPill
import com.evvirio.nimrecord.ui.common.CvTone
import com.evvirio.nimrecord.ui.common.ModeSwitchDialog
import com.evvirio.nimrecord.ui.common.OemGateNotice
import com.evvirio.nimrecord.ui.theme.CallVaultTheme
import com.evvirio.nimrecord.ui.theme.LocalCvBrand
import com.evvirio.nimrecord.ui.viewmodels.PermissionsViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun PermissionsScreen(
    status: OnboardingStatus.Status,
    onPermissionGranted: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: PermissionsViewModel = viewModel()
) {
    // Captured once here so that all three launcher callbacks and the battery intent below use the
    // same Context.
    val context = LocalContext.current
    // A denied request opens the app's settings page so the user can still grant it there. Granted
    // or not, onPermissionGranted runs afterwards so the caller re-reads the onboarding status.
    val permissionRequestLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (!granted) openAppSettings(context)
        onPermissionGranted()
    }
    // OpenDocumentTree yields a null uri when the picker is cancelled. In that case nothing is
    // stored, but onPermissionGranted still runs.
    val folderPickerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocumentTree()
    ) { uri ->
        // Reject cloud-storage folders.
        if (uri != null && SafHelper.isCloudFolder(uri)) {
            Toast.makeText(
                context,
                context.getString(R.string.folder_cloud_rejected),
                Toast.LENGTH_LONG
            ).show()
            return@rememberLauncherForActivityResult
        }
        if (uri != null) {
            // Persisting the read and write grant keeps the stored tree URI usable after the
            // process restarts. It is taken before the URI is saved, so a failure here throws
            // before anything is stored.
            context.contentResolver.takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )
            AppPreferences(context).recordingFolderUri = uri
        }
        onPermissionGranted()
    }
    // The activity result is ignored. Whether or not the user allowed the exemption, an OEM hint
    // toast is shown and the app settings page is opened.
    val batteryExemptionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { _ ->
        runCatching {
            Toast.makeText(context, R.string.permission_battery_oem_hint, Toast.LENGTH_LONG).show()
            openAppSettings(context)
        }
        onPermissionGranted()
    }

    // The view model receives the current status and one callback per kind of request, and chooses
    // which of them to start. The launchers stay in this composable because they must be
    // registered during composition.
    PermissionsContent(
        status = status,
        modifier = modifier,
        onGrantAccessButtonClick = {
            viewModel.onGrantAccess(
                status = status,
                requestRuntimePermission = { permission -> permissionRequestLauncher.launch(permission) },
                launchFolderPicker = { folderPickerLauncher.launch(null) },
                onRequestBatteryExemption = {
                    val intent =
                        Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                            // The package: URI names this app as the one whose
                            // battery-optimisation exemption is requested.
                            data = Uri.parse("package:${context.packageName}")
                        }
                    batteryExemptionLauncher.launch(intent)
                },
                onPermissionGranted = onPermissionGranted
            )
        },
        onStatusChanged = onPermissionGranted  // refresh onboarding status after a mode switch
    )
}

/**
 * Takes the onboarding status as input and keeps only UI-side state of its own, which is why the
 * preview below can render it with plain values and no view model.
 */
@Composable
fun PermissionsContent(
    status: OnboardingStatus.Status,
    onGrantAccessButtonClick: () -> Unit,
    modifier: Modifier = Modifier,
    onStatusChanged: () -> Unit = {},
) {
    val context = LocalContext.current
    // Both values are read synchronously during the first composition. After that, only the
    // ON_RESUME observer below updates them, for example after the user comes back from Settings.
    var devOptionsEnabled by remember { mutableStateOf(isDeveloperOptionsEnabled(context)) }
    var offerBuildNumberStep by remember { mutableStateOf(shouldOfferBuildNumberStep(context)) }

    // Force a recomposition for the switcher UI after a switch completes.
    var backendRefresh by remember { mutableIntStateOf(0) }
    // Keyed on backendRefresh. Each increment (0 → 1 after a switch, for example) makes both the
    // persisted mode and the Shizuku status be read again on the next recomposition. Without the
    // key, both would stay frozen at their first values.
    val currentMode = remember(backendRefresh) { AppPreferences(context).privilegedMode }
    val shizukuStatus = remember(backendRefresh) { RecorderBackend.shizukuStatus(context) }
    // Lives only in remember, so declining hides the Shizuku card only while this screen stays in
    // composition. Nothing is persisted.
    var shizukuOfferDeclined by remember { mutableStateOf(false) }

    // Mode-switch dialog state.
    var switching by remember { mutableStateOf<PrivilegedMode?>(null) }
    var switchResult by remember { mutableStateOf<ModeSwitchResult?>(null) }
    val scope = rememberCoroutineScope()

    // Whenever this lambda is invoked, backendRefresh is incremented so the mode and Shizuku
    // status are re-read.
    OnShizukuPermissionAnswer { backendRefresh++ }

    var wirelessDebuggingEnabled by remember { mutableStateOf(AdbShell.isWirelessDebuggingEnabled(context)) }

    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so the observer is re-registered if the owner changes.
    // onDispose removes it, so no observer outlives this composable.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                devOptionsEnabled = isDeveloperOptionsEnabled(context)
                offerBuildNumberStep = shouldOfferBuildNumberStep(context)
                wirelessDebuggingEnabled = AdbShell.isWirelessDebuggingEnabled(context)
                backendRefresh++
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Sets switching before launching, so the dialog appears at once with a null result and shows
    // the switch in progress. switchMode runs on Dispatchers.IO to keep it off the main thread.
    // The scope belongs to this composition, so leaving the screen cancels a pending switch.
    fun startSwitch(target: PrivilegedMode) {
        switching = target
        switchResult = null
        scope.launch {
            val result = withContext(Dispatchers.IO) {
                RecorderBackend.switchMode(context, target)
            }
            switchResult = result
            backendRefresh++ // reflect new persisted mode in the UI
        }
    }

    // True only on the ADB step. For example, with notifications granted, ADB not connected and
    // the status incomplete, granting is true even if contacts or call log are still missing. If
    // notifications are not granted, granting is false.
    val granting = !status.isComplete() && status.notificationsGranted && !status.adbConnected

    // Every card inside reads LocalSettingsDescriptionsAsInfo as true for this screen.
    CompositionLocalProvider(LocalSettingsDescriptionsAsInfo provides true) {
        Surface(
            modifier = modifier
                .navigationBarsPadding()
                .fillMaxSize(),
            color = MaterialTheme.colorScheme.background
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .statusBarsPadding()
            ) {
                // weight(1f) gives the list all the height left after the button column, so the
                // button stays pinned at the bottom while the cards scroll.
                LazyColumn(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    contentPadding = PaddingValues(start = 24.dp, top = 28.dp, end = 24.dp, bottom = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    item {
                        PermissionRow(
                            icon = Icons.Default.Notifications,
                            label = stringResource(R.string.permission_notifications_label),
                            explanation = stringResource(R.string.permission_notifications_description),
                            granted = status.notificationsGranted,
                            pillText = null, // let PermissionRow choose color based on `granted`
                            pillTone = null
                        )
                    }

                    // The offer is shown unless Shizuku is not installed or was declined while
                    // this screen stayed in composition.
                    if (shizukuStatus != ShizukuStatus.NOT_INSTALLED && !shizukuOfferDeclined) {
                        item {
                            ShizukuOfferCard(
                                shizukuStatus = shizukuStatus,
                                privilegedMode = currentMode,
                                onUse = { startSwitch(PrivilegedMode.SHIZUKU) },
                                onDecline = {
                                    shizukuOfferDeclined = true
                                    if (currentMode.needsShizuku) startSwitch(PrivilegedMode.STANDALONE)
                                },
                                onRequest = {
                                    ShizukuBackend.requestPermission()
                                    backendRefresh++
                                }
                            )
                        }
                    }

                    // Hidden in SHIZUKU mode. In every other mode the ADB card is shown, with
                    // offerBuildNumberStep passed as devOptionsProvenOff.
                    if (currentMode != PrivilegedMode.SHIZUKU) {
                        item {
                            AdbPermissionCard(
                                adbConnected = status.adbConnected,
                                devOptionsEnabled = devOptionsEnabled,
                                devOptionsProvenOff = offerBuildNumberStep,
                                wirelessDebuggingEnabled = wirelessDebuggingEnabled,
                            )
                        }
                    }

                    item {
                        PermissionRow(
                            icon = Icons.Default.RecentActors,
                            label = stringResource(R.string.permission_contacts_label),
                            explanation = stringResource(R.string.permission_contacts_description),
                            granted = status.contactsGranted,
                            pillText = null,
                            pillTone = null
                        )
                    }

                    item {
                        PermissionRow(
                            icon = Icons.Default.Phone,
                            label = stringResource(R.string.permission_phone_state_label),
                            explanation = stringResource(R.string.permission_phone_state_description),
                            granted = status.phoneStateGranted,
                            pillText = null,
                            pillTone = null
                        )
                    }

                    item {
                        PermissionRow(
                            icon = Icons.Default.History,
                            label = stringResource(R.string.permission_call_log_label),
                            explanation = stringResource(R.string.permission_call_log_description),
                            granted = status.callLogGranted,
                            pillText = null,
                            pillTone = null
                        )
                    }

                    item {
                        PermissionRow(
                            icon = Icons.Default.BatteryStd,
                            label = stringResource(R.string.permission_battery_label),
                            explanation = stringResource(R.string.permission_battery_description),
                            granted = status.batteryExempted,
                            pillText = null,
                            pillTone = null
                        )
                    }
                }

                // On the ADB step the button leads through the build-number tap,
                // enabling wireless debugging, and then pairing.
                val adbStepText = if (granting) stringResource(R.string.permission_adb_pair) else null
                // The branch order follows the setup sequence. Build-number tap first, then
                // turning on wireless debugging, then pairing. Example: granting true,
                // offerBuildNumberStep false and wireless debugging off starts AdbPairingService
                // and then opens the wireless debugging settings. The remember calls keep each
                // lambda the same object across recompositions.
                val adbStepClick: (() -> Unit)? = when {
                    !granting -> null
                    offerBuildNumberStep -> remember(context) { { openDeviceInfoSettings(context) } }
                    !wirelessDebuggingEnabled -> remember(context) {
                        {
                            AdbPairingService.start(context)
                            openWirelessDebugging(context)
                        }
                    }
                    else -> remember(onGrantAccessButtonClick, context) {
                        {
                            // The view model's grant flow runs first, and the wireless debugging
                            // page is then opened so the user can enter the pairing code.
                            onGrantAccessButtonClick()
                            openWirelessDebugging(context)
                        }
                    }
                }

                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 24.dp)
                        .padding(top = 8.dp, bottom = 16.dp)
                ) {
                    // Outside the ADB step, adbStepText is null and the label falls back on the
                    // status. A complete status gives Continue, an unconnected ADB gives the setup
                    // label, and anything else gives grant access. In each of these cases the
                    // click runs onGrantAccessButtonClick.
                    CvPrimaryButton(
                        text = adbStepText ?: when {
                            status.isComplete() -> stringResource(R.string.general_continue)

                            !status.adbConnected -> stringResource(R.string.permission_adb_setup)

                            else -> stringResource(R.string.permissions_grant_access)
                        },
                        onClick = adbStepClick ?: onGrantAccessButtonClick
                    )
                }

                // Copied into a local val because a delegated var cannot be smart-cast to
                // non-null.
                val dialogMode = switching
                if (dialogMode != null) {
                    // Dismissing clears both dialog fields, bumps the counter and calls
                    // onStatusChanged, so both this screen and the caller re-read state after the
                    // switch.
                    ModeSwitchDialog(
                        target = dialogMode,
                        result = switchResult,
                        onDismiss = {
                            switching = null
                            switchResult = null
                            backendRefresh++
                            onStatusChanged()
                        }
                    )
                }
            }
        }
    }
}

/**
 * Wrapper used both for the initial value and for the re-read on ON_RESUME.
 */
private fun isDeveloperOptionsEnabled(context: Context): Boolean =
    DeveloperOptions.isEnabled(context)

/**
 * Feeds both the button's first ADB step and the card's devOptionsProvenOff hint, so the two
 * always agree.
 */
private fun shouldOfferBuildNumberStep(context: Context): Boolean =
    DeveloperOptions.state(context).shouldOfferBuildNumberStep

/**
 * Shared by the ADB card and every PermissionRow so that their icons and labels line up.
 */
private val ROW_PADDING = PaddingValues(start = 16.dp, top = 10.dp, end = 4.dp, bottom = 10.dp)

/**
 * Shows ADB connection state plus a hint for the next setup step. The hint and the status line
 * check the same flags in the same order as the button, so all three point to the same step.
 */
@Composable
private fun AdbPermissionCard(
    adbConnected: Boolean,
    devOptionsEnabled: Boolean,
    devOptionsProvenOff: Boolean,
    wirelessDebuggingEnabled: Boolean,
) {
    val primary = MaterialTheme.colorScheme.primary
    val brand = LocalCvBrand.current
    val label = stringResource(R.string.permission_adb_label)
    // While ADB is not connected, the card gets primary at 10% alpha composited over surface. The
    // result is an opaque, lightly tinted colour instead of a see-through one.
    val containerColor: Color =
        if (!adbConnected) {
            primary.copy(alpha = 0.1f).compositeOver(MaterialTheme.colorScheme.surface)
        } else MaterialTheme.colorScheme.surface
    CvCard(
        containerColor = containerColor,
        enabled = adbConnected,
        contentPadding = ROW_PADDING
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconDisc(
                icon = Icons.Default.DeveloperMode,
                accent = when {
                    !adbConnected -> brand.warning
                    else -> primary
                }
            )
            Spacer(Modifier.width(14.dp))
            LabelAndPill(
                label = label,
                modifier = Modifier.weight(1f),
            ) {
                CvStatusPill(
                    text = if (adbConnected)
                        stringResource(R.string.permissions_status_adb_connected)
                    else
                        stringResource(R.string.permissions_status_adb_not_connected),
                    tone = if (adbConnected) CvTone.Success else CvTone.Warning
                )
            }
            // The short description is joined with at most one hint. Once ADB is connected, no
            // hint is added. If joinExplanations yields null, an empty description is passed to
            // the info button.
            val explanation = joinExplanations(
                stringResource(R.string.permission_adb_desc_short),
                when {
                    adbConnected -> null
                    devOptionsProvenOff -> stringResource(R.string.permission_devmode_enable_hint)
                    !wirelessDebuggingEnabled -> stringResource(R.string.permission_wd_enable_hint)
                    // Reached only when developer options are not proven off and wireless
                    // debugging is on.
                    devOptionsEnabled -> stringResource(R.string.permission_adb_hint_wd_on)
                    else -> null
                }
            )
            SettingsInfoButton(
                title = label,
                description = explanation ?: ""
            )
        }
        // The status line is indented 56dp, which is the 42dp icon disc plus the 14dp spacer, so
        // it starts under the label text.
        if (!adbConnected) {
            Spacer(Modifier.height(6.dp))
            Box(
                modifier = Modifier.padding(start = 56.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // Same precedence as the button: developer options first, then wireless debugging.
                // Otherwise the line reports the ready-for-code state in the success colour.
                when {
                    devOptionsProvenOff ->
                        DevModeStatusLine(
                            text = stringResource(R.string.permission_status_devmode_off_tap_build),
                            color = brand.warning
                        )
                    !wirelessDebuggingEnabled ->
                        DevModeStatusLine(
                            text = stringResource(R.string.permission_wd_off),
                            color = brand.warning
                        )
                    else ->
                        DevModeStatusLine(
                            text = stringResource(R.string.permission_status_wd_on_enter_code),
                            color = brand.success
                        )
                }
            }
        }
        // Shown in every connection state, under the row and the optional status line.
        OemGateNotice(modifier = Modifier.padding(end = 8.dp, top = 10.dp))
    }
}

/**
 * FlowRow keeps the label and pill on one line while they fit. SpaceBetween pushes the pill to the
 * far end, and on narrow widths the pill wraps below the label with 4dp between the lines.
 */
@Composable
private fun LabelAndPill(
    label: String,
    modifier: Modifier = Modifier,
    pill: @Composable () -> Unit,
) {
    FlowRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalArrangement = Arrangement.spacedBy(4.dp),
        itemVerticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            modifier = Modifier.padding(end = 8.dp),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
            color = MaterialTheme.colorScheme.onSurface
        )
        pill.invoke()
    }
}

/**
 * A 7dp dot in the same colour as the text, so warning and success lines differ by colour in both
 * parts.
 */
@Composable
private fun DevModeStatusLine(text: String, color: Color) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier
                .size(7.dp)
                .clip(CircleShape)
                .background(color)
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = text,
            style = MaterialTheme.typography.labelMedium,
            color = color
        )
    }
}

/**
 * The 42dp disc is filled with the accent at 16% alpha behind a 22dp icon in the full accent. The
 * icon has no content description because the label beside it carries the meaning.
 */
@Composable
private fun IconDisc(icon: ImageVector, accent: Color) {
    Box(
        modifier = Modifier
            .size(42.dp)
            .clip(CircleShape)
            .background(accent.copy(alpha = 0.16f)),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            tint = accent,
            modifier = Modifier.size(22.dp)
        )
    }
}

/**
 * When pillText and pillTone are null, granted picks the pill: "granted" with Success, or
 * "required" with Warning. A non-null pillText or pillTone overrides its part only.
 */
@Composable
internal fun PermissionRow(
    icon: ImageVector,
    label: String,
    explanation: String,
    granted: Boolean,
    pillText: String? = null,
    pillTone: CvTone? = null
) {
    val brand = LocalCvBrand.current
    // The accent follows granted only. A custom pillTone does not change the icon colour.
    val accent = if (granted) MaterialTheme.colorScheme.primary else brand.warning
    CvCard(
        contentPadding = ROW_PADDING
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconDisc(icon = icon, accent = accent)
            Spacer(Modifier.width(14.dp))
            LabelAndPill(
                label = label,
                modifier = Modifier.weight(1f),
            ) {
                CvStatusPill(
                    text = pillText ?: if (granted)
                        stringResource(R.string.permissions_status_granted)
                    else
                        stringResource(R.string.permissions_status_required),
                    tone = pillTone ?: if (granted) CvTone.Success else CvTone.Warning
                )
            }
            SettingsInfoButton(title = label, description = explanation)
        }
    }
}

/**
 * The preview renders every permission as missing. Because notificationsGranted is false, granting
 * is false, so the button uses the status-based label and not the ADB pairing text.
 */
@PreviewLightDark
@Composable
private fun PermissionsScreenPreview() {
    CallVaultTheme {
        PermissionsContent(
            status = OnboardingStatus.Status(
                notificationsGranted = false,
                contactsGranted = false,
                phoneStateGranted = false,
                callLogGranted = false,
                batteryExempted = false,
                adbConnected = false,
                recordingFolderUri = null
            ),
            onGrantAccessButtonClick = {},
            onStatusChanged = {}
        )
    }
}
