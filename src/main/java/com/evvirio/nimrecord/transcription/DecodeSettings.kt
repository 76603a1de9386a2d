package com.evvirio.nimrecord.transcription

/**
 * Whisper decode settings: beam size, text-context cap and the VAD switch.
 */
data class DecodeSettings(
    /** Beam size; 1 = greedy. Must be at least 1. */
    val beamSize: Int = 1,
    /** Text-context cap; must be at least -1. */
    val maxTextCtx: Int = -1,
    /** Whether voice activity detection is used. */
    val useVad: Boolean = true,
) {
    /**
     * Invalid values fail at construction with IllegalArgumentException, so every instance
     * satisfies both ranges.
     */
    init {
        require(beamSize >= 1) { "beamSize must be >= 1, was $beamSize" }
        require(maxTextCtx >= -1) { "maxTextCtx must be >= -1, was $maxTextCtx" }
    }

    /** Profile-stamp form: `beam=… ctx=… vad=…`. */
    override fun toString(): String = buildString {
        append("beam=").append(beamSize)
        append(" ctx=").append(maxTextCtx)
        append(" vad=").append(if (useVad) "on" else "off")
    }

    companion object {
        /**
         * Greedy, ctx -1, VAD on; prints as `beam=1 ctx=-1 vad=on`.
         */
        val DEFAULT = DecodeSettings()
    }
}
