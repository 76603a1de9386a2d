package com.evvirio.nimrecord.ui.common

import android.content.Context
import com.evvirio.nimrecord.integrations.adb.OfflineRecording

/** Runs the actual disable of offline recording. */
internal suspend fun disableOfflineRecording(context: Context) {
  // Called without a dispatcher switch, unlike the enable path.
  OfflineRecording.disable(context)
}
