package com.evvirio.nimrecord.data.health

/** Why a recorded call does not prove the setup works. */
enum class FailureReason {
    /** The recording holds no audio at all. */
    EMPTY_RECORDING,

    /** The capture before this call dropped audio frames. */
    DROPPED_FRAMES,

    /** Only the near side was captured: the far side's audio never arrived. */
    FAR_SIDE_SILENT,
}
