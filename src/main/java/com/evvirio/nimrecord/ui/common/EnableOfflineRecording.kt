package com.evvirio.nimrecord.ui.common

import android.content.Context
import androidx.compose.runtime.MutableState
import com.evvirio.nimrecord.integrations.adb.LoopbackArm
import com.evvirio.nimrecord.integrations.adb.OfflineRecording
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs the actual enable on a background thread and reports the outcome back
 * on the caller's context via [onResult].
 */
internal suspend fun enableOfflineRecording(
  context: Context,
  onResult: (Boolean) -> Unit,
  failure: MutableState<LoopbackArm>,
  phase: MutableState<OfflinePhase>,
) {
  val result = withContext(Dispatchers.IO) { OfflineRecording.enable(context) }
  // Stored even when ARMED, so a later read reflects this attempt, not an older failure.
  failure.value = result

  val armed = (result == LoopbackArm.ARMED)
  // The callback fires before the phase leaves WORKING.
  onResult(armed)
  phase.value = if (armed) OfflinePhase.SUCCESS else OfflinePhase.FAILED
}
