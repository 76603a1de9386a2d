package com.evvirio.nimrecord.integrations.scrcpy

/** The audio sources the scrcpy server captures from; [cliKey] is its `audio_source=` value. */
enum class ScrcpyAudioSource(val cliKey: String) {
    VOICE_CALL("voice-call"),
    MIC("mic"),
    MIC_VOICE_RECOGNITION("mic-voice-recognition"),
    MIC_VOICE_COMMUNICATION("mic-voice-communication"),
    VOICE_PERFORMANCE("voice-performance"),
    PLAYBACK("playback"),
}
