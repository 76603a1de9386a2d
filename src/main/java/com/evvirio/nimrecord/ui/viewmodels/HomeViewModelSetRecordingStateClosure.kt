package com.evvirio.nimrecord.ui.viewmodels

import android.os.SystemClock
import com.evvirio.nimrecord.data.RecordingState
import com.evvirio.nimrecord.server.RecorderConnection
import com.evvirio.nimrecord.services.recording.RecordingSwitch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Action: apply [state] to the recorder on the IO dispatcher, refresh, and when recording was
 * turned on, wait a bounded time for the recorder connection, refreshing again if it is slow.
 */
internal class HomeViewModelSetRecordingStateClosure(
    private val state: RecordingState,
    private val viewModel: HomeViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (state == RecordingState.ACTIVE) {
            // The connection wait below is measured from this moment.
            viewModel.recordingTurnedOnAt = SystemClock.elapsedRealtime()
        }
        withContext(Dispatchers.IO) {
            // Runs on IO so the switch does not block the caller, and refresh waits until it
            // returns.
            RecordingSwitch.apply(viewModel.appContext, state)
        }
        viewModel.refresh()
        // Only when turning recording on: wait up to 60s for a connection, without failing if
        // none arrives.
        if (state != RecordingState.ACTIVE) return
        val t0 = viewModel.recordingTurnedOnAt
        var slow = false
        // Polls every 500 ms until connected or CONNECT_WAIT_MS has passed since turn-on; timing
        // out is not an error.
        while (SystemClock.elapsedRealtime() - t0 < HomeViewModel.CONNECT_WAIT_MS && !RecorderConnection.isConnected()) {
            delay(500)
            // Refresh once after a short delay so a fast connect doesn't flash a waiting state.
            if (!slow && SystemClock.elapsedRealtime() - t0 >= 3_000L) {
                slow = true
                viewModel.refresh()
            }
        }
        // Refresh again only if the waiting state was shown, so the screen shows the final
        // connection state.
        if (slow) viewModel.refresh()
    }
}
