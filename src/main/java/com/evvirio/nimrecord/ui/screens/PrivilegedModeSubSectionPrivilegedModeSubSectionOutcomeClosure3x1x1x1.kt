/*
 * Packages the final mode switch as a suspend function of a CoroutineScope, so it can be passed as
 * a coroutine block; its result is whatever RecorderBackend.completeSwitch returns for the
 * captured context and target.
 */
package com.evvirio.nimrecord.ui.screens

import android.content.Context
import com.evvirio.nimrecord.data.PrivilegedMode
import com.evvirio.nimrecord.server.ModeSwitchResult
import com.evvirio.nimrecord.server.RecorderBackend
import kotlinx.coroutines.CoroutineScope

// 执行模式切换并返回结果。
internal class PrivilegedModeSubSectionPrivilegedModeSubSectionOutcomeClosure3x1x1x1(
  private val context: Context,
  private val target: PrivilegedMode,
) : suspend (CoroutineScope) -> ModeSwitchResult {
  override suspend fun invoke(scope: CoroutineScope): ModeSwitchResult =
    RecorderBackend.completeSwitch(context, target)
}
