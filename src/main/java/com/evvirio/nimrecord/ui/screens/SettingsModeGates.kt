package com.evvirio.nimrecord.ui.screens

import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.evvirio.nimrecord.R
import com.evvirio.nimrecord.data.AppPreferences
import com.evvirio.nimrecord.data.ModeCapability
import com.evvirio.nimrecord.data.PrivilegedMode

/**
 * Privileged mode supplied to the settings composables. `null` (the default) means "not
 * provided", in which case the stored preference is read instead.
 */
val LocalPrivilegedMode: ProvidableCompositionLocal<PrivilegedMode?> = compositionLocalOf { null }

/**
 * Effective capability gate: combines the current privileged mode with the device's
 * Android version.
 */
@Composable
fun capabilityAvailable(capability: ModeCapability): Boolean {
    val context = LocalContext.current
    // A mode supplied through LocalPrivilegedMode always wins. The stored preference is read only
    // when no provider sets one.
    val mode = LocalPrivilegedMode.current ?: AppPreferences(context).privilegedMode
    return capability.isAvailable(mode, Build.VERSION.SDK_INT)
}

/** Current effective mode, falling back to the stored preference. */
@Composable
fun currentPrivilegedMode(): PrivilegedMode {
    // Same lookup order as capabilityAvailable, so both see the same mode.
    val fromCtx = LocalPrivilegedMode.current
    if (fromCtx != null) return fromCtx
    val context = LocalContext.current
    return AppPreferences(context).privilegedMode
}

/**
 * Why a capability is unavailable on the device (`null` if it is available).
 */
@Composable
fun unavailableReason(capability: ModeCapability): String? = when {
    capabilityAvailable(capability) -> null
    // Reached only when the capability is unavailable. If the SDK level suffices, the mode must be
    // the cause, so the Shizuku message applies.
    !capability.isAvailableOn(Build.VERSION.SDK_INT) ->
        stringResource(
            R.string.settings_needs_newer_android,
            capability.minAndroidRelease,
            Build.VERSION.RELEASE ?: ""
        )
    else -> stringResource(R.string.settings_unavailable_in_shizuku)
}
