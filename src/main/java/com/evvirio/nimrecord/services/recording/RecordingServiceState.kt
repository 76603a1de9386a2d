/*
 * Closed set of recording-service states; each exposes metadata, which only Standby may leave
 * null, and only Active carries the audio engine and pause flag.
 */
package com.evvirio.nimrecord.services.recording

import com.evvirio.nimrecord.data.recordings.RecordingMetadata

sealed class RecordingServiceState {
    abstract val metadata: RecordingMetadata?

    data class Standby(override val metadata: RecordingMetadata? = null) : RecordingServiceState()

    data class Starting(override val metadata: RecordingMetadata) : RecordingServiceState()

    /**
     * Pausing is a flag on Active, not a separate state.
     */
    data class Active(
        val engine: AudioRecordingEngine,
        val isPaused: Boolean = false,
        override val metadata: RecordingMetadata
    ) : RecordingServiceState()
}
