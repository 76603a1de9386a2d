package com.evvirio.nimrecord.services.recording

import android.graphics.drawable.Icon
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import com.evvirio.nimrecord.R
import com.evvirio.nimrecord.data.AppPreferences
import com.evvirio.nimrecord.data.RecordingState

/**
 * The master recording switch as a quick-settings tile. A click flips the state
 * through [RecordingSwitch].
 *
 * The shared preference is the source of truth; the tile re-reads it whenever it
 * starts listening.
 */
class RecordingTileService : TileService() {

    override fun onStartListening() {
        super.onStartListening()
        render(AppPreferences(this).recordingState)
    }

    override fun onClick() {
        super.onClick()
        // The next state comes from the stored preference, not the tile, so a tile showing stale
        // state still flips the real one.
        val next = when (AppPreferences(this).recordingState) {
            RecordingState.ACTIVE -> RecordingState.STOPPED
            RecordingState.STOPPED -> RecordingState.ACTIVE
        }
        // Reflect the new state immediately, then do the slow part (starting or
        // retiring the daemon) off the tile's main thread.
        render(next)
        // The application context lets the worker thread keep running without holding this service
        // instance.
        val app = applicationContext
        // Detached from this service instance — the master switch itself lives in
        // RecordingSwitch.
        Thread({ RecordingSwitch.apply(app, next) }, "cv-tile-apply").apply { isDaemon = true }.start()
    }

    private fun render(state: RecordingState) {
        // qsTile can be null — skip rather than NPE. The next onStartListening
        // re-renders.
        val tile = qsTile ?: return
        tile.state = if (state == RecordingState.ACTIVE) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        tile.label = getString(R.string.app_name)
        tile.subtitle = getString(
            if (state == RecordingState.ACTIVE) R.string.tile_recording_on
            else R.string.tile_recording_stopped
        )
        tile.icon = Icon.createWithResource(this, R.drawable.ic_mic)
        // None of the changes above reach the panel until this call.
        tile.updateTile()
    }
}
