package com.evvirio.nimrecord.ui.viewmodels

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import com.evvirio.nimrecord.utils.AppLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Plays one recording at a time through a [MediaPlayer], with seek, skip and speed ([PlaybackControls]). */
class RecordingPlaybackController(private val context: Context, private val scope: CoroutineScope) {

    enum class Phase { IDLE, PREPARING, PLAYING, PAUSED, COMPLETED, ERROR }

    /** What the player shows: the recording, its phase, where it is and how fast it plays. */
    data class PlaybackState(
        val activeUri: Uri?,
        val phase: Phase,
        val positionMs: Int = 0,
        val durationMs: Int = 0,
        val speed: Float = 1.0f,
    )

    private val _state = MutableStateFlow(PlaybackState(null, Phase.IDLE))
    val state: StateFlow<PlaybackState> = _state.asStateFlow()
    private var player: MediaPlayer? = null
    private var ticker: Job? = null

    /** Starts [uri] from the beginning, or from [startMs]. */
    fun play(uri: Uri, startMs: Int = 0) {
        release()
        _state.value = PlaybackState(uri, Phase.PREPARING, speed = _state.value.speed)
        val mp = MediaPlayer()
        player = mp
        try {
            mp.setDataSource(context, uri)
            mp.setOnPreparedListener {
                if (startMs > 0) it.seekTo(startMs)
                applySpeed(it, _state.value.speed)
                it.start()
                _state.update { s -> s.copy(phase = Phase.PLAYING, durationMs = it.duration, positionMs = startMs) }
                tick()
            }
            mp.setOnCompletionListener {
                ticker?.cancel()
                _state.update { s -> s.copy(phase = Phase.COMPLETED, positionMs = s.durationMs) }
            }
            mp.setOnErrorListener { _, what, extra -> fail(uri, "error $what/$extra"); true }
            mp.prepareAsync()
        } catch (e: Exception) {
            fail(uri, e.message)
        }
    }

    fun pause() {
        val mp = player ?: return
        if (_state.value.phase != Phase.PLAYING) return
        mp.pause()
        ticker?.cancel()
        _state.update { it.copy(phase = Phase.PAUSED, positionMs = mp.currentPosition) }
    }

    /** Resumes a paused recording; a finished one starts over. */
    fun resume() {
        val mp = player ?: return
        val phase = _state.value.phase
        if (phase != Phase.PAUSED && phase != Phase.COMPLETED) return
        if (phase == Phase.COMPLETED) mp.seekTo(0)
        mp.start()
        applySpeed(mp, _state.value.speed)
        _state.update { it.copy(phase = Phase.PLAYING, positionMs = mp.currentPosition) }
        tick()
    }

    fun seekTo(positionMs: Int) {
        val mp = player ?: return
        val s = _state.value
        if (s.phase == Phase.PREPARING || s.phase == Phase.ERROR) return
        val to = positionMs.coerceIn(0, s.durationMs.coerceAtLeast(0))
        mp.seekTo(to)
        _state.update { it.copy(positionMs = to, phase = if (it.phase == Phase.COMPLETED) Phase.PAUSED else it.phase) }
    }

    /** Jumps [deltaMs] forward (or back when negative), clamped to the recording. */
    fun skip(deltaMs: Int) {
        val s = _state.value
        seekTo(PlaybackControls.skipTo(player?.currentPosition ?: s.positionMs, deltaMs, s.durationMs))
    }

    /** Steps to the next of [PlaybackControls.SPEEDS]. */
    fun cycleSpeed() {
        val speed = PlaybackControls.nextSpeed(_state.value.speed)
        _state.update { it.copy(speed = speed) }
        player?.let { if (_state.value.phase == Phase.PLAYING) applySpeed(it, speed) }
    }

    fun release() {
        ticker?.cancel()
        player?.release()
        player = null
        _state.update { PlaybackState(null, Phase.IDLE, speed = it.speed) }
    }

    private fun applySpeed(mp: MediaPlayer, speed: Float) {
        runCatching { mp.playbackParams = mp.playbackParams.setSpeed(speed) }
            .onFailure { AppLogger.w(TAG, "Speed $speed not applied: ${it.message}") }
    }

    private fun tick() {
        ticker?.cancel()
        ticker = scope.launch {
            while (isActive) {
                player?.let { mp -> _state.update { it.copy(positionMs = mp.currentPosition) } }
                delay(TICK_MS)
            }
        }
    }

    private fun fail(uri: Uri, why: String?) {
        AppLogger.w(TAG, "Playback of $uri failed: $why")
        ticker?.cancel()
        player?.release()
        player = null
        _state.update { it.copy(activeUri = uri, phase = Phase.ERROR) }
    }

    private companion object {
        const val TAG = "CV:Playback"
        const val TICK_MS = 250L
    }
}
