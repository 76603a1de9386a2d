package com.evvirio.nimrecord.integrations.scrcpy

import android.media.MediaRecorder

/**
 * The Android AudioSource int matching this scrcpy audio source, or null if there is none.
 */
val ScrcpyAudioSource.androidAudioSource: Int?
    get() = when (cliKey) {
        "voice-call" -> MediaRecorder.AudioSource.VOICE_CALL
        "mic" -> MediaRecorder.AudioSource.MIC
        "mic-voice-recognition" -> MediaRecorder.AudioSource.VOICE_RECOGNITION
        "mic-voice-communication" -> MediaRecorder.AudioSource.VOICE_COMMUNICATION
        "voice-performance" -> MediaRecorder.AudioSource.VOICE_PERFORMANCE
        else -> null
    }

/**
 * Maps a scrcpy CLI key back to its ScrcpyAudioSource and then to its Android int.
 */
fun androidAudioSourceForKey(cliKey: String): Int? =
    ScrcpyAudioSource.entries.firstOrNull { it.cliKey == cliKey }?.androidAudioSource
