package com.evvirio.nimrecord.server.speakers

/**
 * Labels speaker turns offline from chunks of stereo audio and stitches them into one list.
 */
class OfflineSpeakerLabeller {

    private val meter = StereoSeparationMeter()
    private val chunks = mutableListOf<Pair<Long, List<SpeakerTurn>>>()

    /** Feeds one chunk of interleaved audio starting at [startMs]. Non-stereo or empty chunks are ignored. */
    fun accept(pcm: ShortArray, length: Int, channels: Int, sampleRate: Int, startMs: Long) {
        // Rejected chunks reach neither the meter nor the stitched list.
        if (channels != STEREO || length <= 0 || sampleRate <= 0) return
        meter.accept(pcm, length, channels)
        // A new detector for each chunk, so no detector state carries over; each chunk's turns are
        // stored with its startMs for stitching.
        val detector = SpeakerTurnDetector(sampleRate)
        detector.accept(pcm, length)
        chunks += startMs to detector.finish()
    }

    /**
     * What the meter learned from the audio it was handed.
     */
    fun separation(): StereoSeparation = meter.separation()

    /**
     * The stitched turns of all accepted chunks, or no turns when the separation does not allow
     * labelling speakers.
     */
    fun finish(): List<SpeakerTurn> {
        // Chunks are still kept when labelling is refused, so the check reflects all audio
        // accepted so far.
        if (!separation().mayLabelSpeakers) return emptyList()
        return SpeakerTurnMerge.stitch(chunks)
    }

    private companion object {
        const val STEREO = 2
    }
}
