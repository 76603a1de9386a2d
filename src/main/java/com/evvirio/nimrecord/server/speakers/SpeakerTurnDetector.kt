package com.evvirio.nimrecord.server.speakers

import kotlin.math.log10
import kotlin.math.sqrt

/**
 * Finds who speaks when in stereo audio whose two channels carry the two sides of a call: every
 * [WINDOW_MS] it compares the channels' levels ([SpeakerChannel.A] = left, [SpeakerChannel.B] = right)
 * and starts a turn once a new reading has held for [HOLD_WINDOWS] windows.
 */
class SpeakerTurnDetector(sampleRate: Int) {
    private val windowFrames = (sampleRate * WINDOW_MS / 1000).toInt().coerceAtLeast(1)
    private val turns = mutableListOf<SpeakerTurn>()
    private var leftSquares = 0.0
    private var rightSquares = 0.0
    private var inWindow = 0
    private var windowIndex = 0L
    private var candidate: SpeakerChannel? = null
    private var candidateSince = 0L
    private var candidateWindows = 0

    /** Adds [length] interleaved stereo frames of [pcm]. */
    fun accept(pcm: ShortArray, length: Int) {
        for (f in 0 until length) {
            val l = pcm[2 * f] / 32768.0
            val r = pcm[2 * f + 1] / 32768.0
            leftSquares += l * l
            rightSquares += r * r
            if (++inWindow == windowFrames) closeWindow()
        }
    }

    /** The turns found, on the clock of the audio given (0 = its first frame). */
    fun finish(): List<SpeakerTurn> = turns.toList()

    private fun closeWindow() {
        val left = db(leftSquares / inWindow)
        val right = db(rightSquares / inWindow)
        val reading = when {
            maxOf(left, right) < SILENCE_DB -> SpeakerChannel.SILENCE
            left - right > DOMINANCE_DB -> SpeakerChannel.A
            right - left > DOMINANCE_DB -> SpeakerChannel.B
            else -> SpeakerChannel.BOTH
        }
        if (reading != candidate) {
            candidate = reading
            candidateSince = windowIndex
            candidateWindows = 0
        }
        if (++candidateWindows == HOLD_WINDOWS && turns.lastOrNull()?.channel != reading) {
            turns += SpeakerTurn(candidateSince * WINDOW_MS, reading)
        }
        windowIndex++
        leftSquares = 0.0
        rightSquares = 0.0
        inWindow = 0
    }

    private fun db(meanSquare: Double) = if (meanSquare <= 0.0) Double.NEGATIVE_INFINITY else 20 * log10(sqrt(meanSquare))

    private companion object {
        const val WINDOW_MS = 50L
        const val HOLD_WINDOWS = 3
        const val SILENCE_DB = -45.0
        const val DOMINANCE_DB = 6.0
    }
}
