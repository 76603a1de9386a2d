package com.evvirio.nimrecord.transcription

/**
 * JNI bindings for the whispercv native library.
 *
 * NOTE: JNI symbol names depend on this class's package and name,
 * so renaming or moving it breaks the binding to the .so.
 */
object WhisperNative {
    /**
     * This runs on first access to the object, so the first call to any binding loads the library
     * or throws UnsatisfiedLinkError.
     */
    init { System.loadLibrary("whispercv") }

    external fun systemInfo(libDir: String): String

    /**
     * The returned Long is the ptr handle that the other calls take and that freeContext releases.
     */
    external fun initContext(modelPath: String, libDir: String): Long
    external fun freeContext(ptr: Long)
    external fun transcribe(
        ptr: Long,
        audio: FloatArray,
        threads: Int,
        language: String?,
        prompt: String?,
        vadModelPath: String?,
        beamSize: Int,
        maxTextCtx: Int
    )

    /** Asks the running transcription to abort. */
    external fun requestAbort()

    /** Progress of the running transcription, in percent. */
    external fun progressPercent(): Int

    // Accessors for the VAD and transcription segments of a context
    external fun vadSegmentCount(ptr: Long): Int
    external fun vadSegmentStartMs(ptr: Long, index: Int): Long
    external fun vadSegmentEndMs(ptr: Long, index: Int): Long
    external fun segmentCount(ptr: Long): Int
    external fun segmentStartMs(ptr: Long, index: Int): Long
    external fun segmentEndMs(ptr: Long, index: Int): Long
    external fun segmentText(ptr: Long, index: Int): String
    external fun segmentWords(ptr: Long, index: Int): String
}
