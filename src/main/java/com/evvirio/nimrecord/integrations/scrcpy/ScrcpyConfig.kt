package com.evvirio.nimrecord.integrations.scrcpy

import android.content.Context
import android.os.Build
import java.security.SecureRandom

object ScrcpyConfig {

    const val AUDIO_CHANNELS = 2

    const val AUDIO_SAMPLE_RATE = 48000

    /** Expected SHA-256 of the bundled scrcpy-server JAR (scrcpy v4.0). */
    const val EXPECTED_SERVER_SHA256 = "84924bd564a1eb6089c872c7521f968058977f91f5ff02514a8c74aff3210f3a"

    /** scrcpy version the app targets. */
    const val SCRCPY_VERSION = "4.0"

    /** Entry class of the scrcpy server JAR. */
    const val SERVER_MAIN_CLASS = "com.genymobile.scrcpy.Server"

    const val SERVER_SOCKET_NAME_PREFIX = "scrcpy_"

    /**
     * The local file path of the scrcpy server jar, in the external files dir
     * (falling back to the external cache dir).
     */
    fun getServerPath(context: Context): String {
        // Throws IllegalStateException when both directories are null.
        val base = context.getExternalFilesDir(null) ?: context.externalCacheDir
            ?: error("Shared storage unavailable.")
        // The file name carries the version, so a version change gives a new path.
        return "${base.absolutePath}/scrcpy-$SCRCPY_VERSION-server.jar"
    }

    /**
     * Full arg list passed to the scrcpy server.
     * Audio-only: video stays off; control stays off.
     */
    fun buildServerArgs(
        socketName: String,
        audioSource: ScrcpyAudioSource,
        audioCodec: ScrcpyAudioCodec,
        audioBitRate: Int,
    ): List<String> = buildList {
        // The version goes first, before every key=value option, and must match the bundled JAR's
        // scrcpy version.
        add(SCRCPY_VERSION)                       // 1
        add("log_level=info")                     // 2
        add("video=false")                        // 3
        add("audio=true")                         // 4
        add("control=false")                      // 5
        add("tunnel_forward=true")                // 6
        add("send_dummy_byte=false")              // 7
        add("scid=$socketName")                   // 8
        add("audio_source=${audioSource.cliKey}") // 9
        add("audio_codec=${audioCodec.cliKey}")   // 10
        add("send_device_meta=false")             // 11
        add("send_frame_meta=true")               // 12
        add("send_stream_meta=true")              // 13
        // A zero or negative bit rate leaves the option out, so the server uses its own default.
        if (audioBitRate > 0) add("audio_bit_rate=$audioBitRate")
        // audio_dup is added only for PLAYBACK on Android 13 and up; other sources and older
        // devices never get it.
        if (audioSource == ScrcpyAudioSource.PLAYBACK && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            add("audio_dup=true") // scrcpy option, Android 13+
        }
    }

    /** Random 8-digit hex string for the socket name. */
    fun getRandomSocketName(): String = "%08x".format(SecureRandom().nextInt(Int.MAX_VALUE))
}
