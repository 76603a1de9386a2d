package com.evvirio.nimrecord.system.interop

/** The plain-text transcript written next to a recording, for other apps to read. */
object TranscriptSidecar {

    /** The sidecar's file name: the recording's name with `.txt` in place of its extension. */
    fun sidecarNameFor(displayName: String): String = displayName.substringBeforeLast('.') + ".txt"
}
