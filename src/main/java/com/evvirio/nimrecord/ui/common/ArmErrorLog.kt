package com.evvirio.nimrecord.ui.common

import android.content.Context
import com.evvirio.nimrecord.utils.AppLogger

/** Keeps an aborted arming attempt, with its stack trace, in the app's log and setup journal. */
object ArmErrorLog {

    fun append(context: Context, tag: String, t: Throwable) {
        AppLogger.init(context)
        AppLogger.e("CV:OfflineRecording", "$tag aborted", t)
    }
}
