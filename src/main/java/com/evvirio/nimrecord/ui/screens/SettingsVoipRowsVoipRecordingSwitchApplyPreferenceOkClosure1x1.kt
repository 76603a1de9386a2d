package com.evvirio.nimrecord.ui.screens

import android.content.Context
import com.evvirio.nimrecord.services.recording.VoipCaptureController
import kotlinx.coroutines.CoroutineScope

/** Syncs VoIP capture with the current settings and returns the result of [VoipCaptureController.sync]. */
internal class SettingsVoipRowsVoipRecordingSwitchApplyPreferenceOkClosure1x1(
    private val context: Context
) : suspend (CoroutineScope) -> Boolean {
    /**
     * The scope argument is unused; the sync result is passed to the caller unchanged.
     */
    override suspend fun invoke(scope: CoroutineScope): Boolean =
        VoipCaptureController.sync(context)
}
