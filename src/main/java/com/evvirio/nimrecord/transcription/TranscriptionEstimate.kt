package com.evvirio.nimrecord.transcription

/**
 * Predicts how long a transcription will take.
 *
 * A transcription is split into a fixed part (loading the model) and a variable part
 * (inference, which scales with the audio). The variable part is predicted from `rtf`,
 * the real-time factor: inference time spent per unit of audio.
 *
 * A recording shorter than one Whisper window still costs a full window, so rtf is
 * charged against the length the encoder actually receives (see [billableMs]).
 */
object TranscriptionEstimate {

    /**
     * Audio shorter than this costs as much as this, because that is the audio
     * Whisper pads it to.
     */
    const val WHISPER_WINDOW_MS = 30_000L

    /** Inference seconds per second of audio, before any history exists. */
    const val DEFAULT_RTF = 2.0

    /**
     * How hard a new measurement pulls the estimate, when there is history.
     * 30% means a recording has to behave differently from average to drag the
     * estimate off where it already is.
     */
    private const val SMOOTHING = 0.3

    /** A measurement outside these bounds is a bad clock, not a bad prediction. */
    private val BELIEVABLE = 0.05..50.0

    /** A load time outside these bounds is a torn clock, not a slow phone. */
    private val BELIEVABLE_LOAD_MS = 200L..300_000L

    /**
     * What [audioMs] of audio costs to transcribe: the recording no shorter than one
     * Whisper window, because that is the audio the encoder is given.
     */
    fun billableMs(audioMs: Long): Long = maxOf(audioMs, WHISPER_WINDOW_MS)

    /**
     * Fold one measured load cost into the stored one.
     *
     * A measurement outside [BELIEVABLE_LOAD_MS] is ignored. Without a stored value the
     * [fallback] is used, or the lower bound of [BELIEVABLE_LOAD_MS] if the fallback is
     * not believable either.
     */
    fun blendLoadMs(stored: Long?, measured: Long?, fallback: Long): Long {
        // A load time outside the bounds becomes null, so the stored value stands unchanged.
        val believable = measured?.takeIf { it in BELIEVABLE_LOAD_MS }
        // A fallback outside the bounds is raised to the floor. For example, 50 becomes 200.
        val safeFallback = fallback.takeIf { it in BELIEVABLE_LOAD_MS } ?: BELIEVABLE_LOAD_MS.first
        return when {
            believable == null -> stored ?: safeFallback
            stored == null -> believable
            else -> (stored * (1 - SMOOTHING) + believable * SMOOTHING).toLong()
        }
    }

    /**
     * The real-time factor one run just measured, over the audio it was billed for --
     * the same denominator the estimate is multiplied back over.
     *
     * Null when there is no audio behind the measurement to learn from.
     */
    fun measure(audioMs: Long, workMs: Long): Double? {
        if (audioMs <= 0) return null
        // A 10 s clip taking 6000 ms is billed as 30 s, so rtf = 6000 / 30000 = 0.2.
        return workMs.toDouble() / billableMs(audioMs)
    }

    /**
     * Fold one measurement into the stored estimate.
     *
     * A null stored estimate means this is the first run on the device: take the
     * reading as it stands. A measurement outside [BELIEVABLE] is ignored rather than
     * averaged in.
     */
    fun blend(stored: Double?, measured: Double?, fallback: Double): Double {
        val believable = measured?.takeIf { it in BELIEVABLE }
        // A fallback outside BELIEVABLE is replaced with DEFAULT_RTF.
        val safeFallback = fallback.takeIf { it in BELIEVABLE } ?: DEFAULT_RTF
        // Example: stored 2.0 and measured 1.0 give 2.0*0.7 + 1.0*0.3 = 1.7.
        return when {
            believable == null -> stored ?: safeFallback
            stored == null -> believable
            else -> stored * (1 - SMOOTHING) + believable * SMOOTHING
        }
    }

    /** A model's fixed load cost and its real-time factor. */
    data class RunCost(val loadMs: Long, val rtf: Double)

    /**
     * What a run will cost. [cost] is the model actually about to run: its own fixed
     * load and its own speed.
     */
    fun estimateMs(audioMs: Long, cost: RunCost): Long =
        cost.loadMs + (billableMs(audioMs) * cost.rtf).toLong()
}
