/*
 * Shows the Shizuku-mode toggle with a status description, a switch dialog and, when needed, a
 * grant-permission row. Mode and Shizuku status are read once per refreshKey value. A permission
 * answer, closing the dialog or tapping grant increments that key to force a fresh read. Toggling
 * sets the switching target, clears any old result and launches the switch in a coroutine; the
 * dialog stays up while a target is set.
 */
package com.evvirio.nimrecord.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Link
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.evvirio.nimrecord.R
import com.evvirio.nimrecord.data.AppPreferences
import com.evvirio.nimrecord.data.PrivilegedMode
import com.evvirio.nimrecord.server.ModeSwitchResult
import com.evvirio.nimrecord.server.RecorderBackend
import com.evvirio.nimrecord.server.ShizukuBackend
import com.evvirio.nimrecord.server.ShizukuStatus
import com.evvirio.nimrecord.ui.common.ModeSwitchDialog
import kotlinx.coroutines.launch

/// 权限模式切换：切换“直接使用”和 Shizuku 双模式。
@Composable
fun PrivilegedModeSubSection(onModeChanged: () -> Unit = {}) {
  val context = LocalContext.current
  val prefs = remember { AppPreferences(context) }
  // The state object itself is kept alongside the delegated variable so it can be passed to the
  // coroutine block below.
  val refreshState = remember { mutableIntStateOf(0) }
  var refreshKey by refreshState
  var switching by remember { mutableStateOf<PrivilegedMode?>(null) }
  val switchResultState = remember { mutableStateOf<ModeSwitchResult?>(null) }
  var switchResult by switchResultState
  val scope = rememberCoroutineScope()

  // Cached until refreshKey changes, so without an increment the toggle and description keep
  // showing the old mode and status.
  val mode = remember(refreshKey) { prefs.privilegedMode }
  val status = remember(refreshKey) { RecorderBackend.shizukuStatus(context) }

  OnShizukuPermissionAnswer { refreshKey++ }

  // Disabled only when Shizuku is not installed and the mode is not Shizuku; with NOT_INSTALLED
  // but SHIZUKU mode it stays enabled so the user can switch back to standalone.
  SettingsToggleRow(
    title = stringResource(R.string.settings_shizuku_mode),
    checked = mode == PrivilegedMode.SHIZUKU,
    onCheckedChange = { wantShizuku ->
      val target = if (wantShizuku) PrivilegedMode.SHIZUKU else PrivilegedMode.STANDALONE
      switching = target
      switchResult = null
      scope.launch(
        block = PrivilegedModeSubSectionPrivilegedModeSubSectionClosure3x1x1(
          onModeChanged,
          context,
          target,
          switchResultState,
          refreshState,
        )
      )
    },
    icon = Icons.Filled.Link,
    description = stringResource(
      when (status) {
        ShizukuStatus.NOT_INSTALLED -> R.string.settings_shizuku_not_installed
        ShizukuStatus.NOT_RUNNING -> R.string.settings_shizuku_not_running
        ShizukuStatus.NO_PERMISSION -> R.string.settings_shizuku_no_permission
        ShizukuStatus.READY -> R.string.settings_shizuku_ready
      }
    ),
    enabled = !(status == ShizukuStatus.NOT_INSTALLED && mode != PrivilegedMode.SHIZUKU),
    true,
  )

  // Dismissing clears target and result, which hides the dialog, and increments refreshKey so mode
  // and status are read again.
  switching?.let { target ->
    ModeSwitchDialog(
      target = target,
      result = switchResult,
      onDismiss = {
        switching = null
        switchResult = null
        refreshKey++
      },
    )
  }

  // 授权行：仅在 Shizuku 模式且未授权时显示。
  if (mode == PrivilegedMode.SHIZUKU && status == ShizukuStatus.NO_PERMISSION) {
    NavigationRow(
      icon = Icons.Filled.Key,
      title = stringResource(R.string.settings_shizuku_grant),
      onClick = {
        ShizukuBackend.requestPermission()
        refreshKey++
      },
      subtitle = stringResource(R.string.settings_shizuku_grant_description),
    )
  }
}
