package com.evvirio.nimrecord.transcription

/** The percentage shown for the recording transcribing now: whisper's own progress, eased by its time estimate. */
class TranscriptionProgressTracker {
    private var startedAtMs = 0L
    private var estimatedMs = 0L
    private var shown = 0

    /** Starts over for [displayName], expected to take [estimatedMs]. */
    fun startRecording(displayName: String, estimatedMs: Long, nowMs: Long) {
        startedAtMs = nowMs
        this.estimatedMs = estimatedMs
        shown = 0
    }

    fun percent(nativeProgress: Int, nowMs: Long): Int {
        shown = TranscriptionProgress.display(nativeProgress, nowMs - startedAtMs, estimatedMs, shown)
        return shown
    }
}
