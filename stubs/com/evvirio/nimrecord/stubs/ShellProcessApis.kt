/*
 * STAND-INS for the hidden platform calls of a privileged shell process (uid 2000), which the
 * recorder makes on a phone and this machine doesn't have: the AudioPolicy loopback that hears the
 * far side of app calls (VoipAudioPolicy), the AudioRecord built without the ROM's vendor
 * constructor (BypassedAudioRecord), the Application a shell process lacks (ShellApplication), the
 * attribution its audio is charged to (AudioAttribution), and IActivityManager's
 * getContentProviderExternal(...).call(...), through which a shell process reaches an app's
 * ContentProvider (ExternalProviderCall), and the adb system service with `cmd wifi status` (AdbManager). Here the recorder runs inside the app's own process:
 * these use the public calls of this process instead.
 */
package com.evvirio.nimrecord.stubs

import android.app.Application
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.net.Uri
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.Process

/** The AudioPolicy loopback of app-call audio: armed or not, and the stereo sink that records it. */
object VoipAudioPolicy {
    @Volatile
    private var armed = false

    fun isArmed(): Boolean = armed

    fun arm(): Boolean {
        armed = true
        return true
    }

    /** The sink the armed policy routes the call's playback into (48 kHz stereo), or null when not armed. */
    fun createSink(): AudioRecord? {
        if (!armed) return null
        val buffer = AudioRecord.getMinBufferSize(48_000, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT)
        return AudioRecord(MediaRecorder.AudioSource.REMOTE_SUBMIX, 48_000, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, buffer * 4)
    }

    fun disarm() {
        armed = false
    }
}

/** An AudioRecord built through the platform's builder instead of the vendor constructor; [tags] have no place there. */
object BypassedAudioRecord {
    fun create(
        source: Int,
        tags: List<String>,
        sampleRate: Int,
        channelMask: Int,
        channelCount: Int,
        encoding: Int,
        bufferBytes: Int,
    ): AudioRecord {
        require(Integer.bitCount(channelMask) == channelCount) { "channel mask $channelMask is not $channelCount channels" }
        return AudioRecord.Builder()
            .setAudioSource(source)
            .setAudioFormat(AudioFormat.Builder().setSampleRate(sampleRate).setChannelMask(channelMask).setEncoding(encoding).build())
            .setBufferSizeInBytes(bufferBytes)
            .build()
    }
}

/** The Application some ROMs' AudioRecord.startRecording() needs: true when this process has one. */
object ShellApplication {
    fun install(): Boolean = currentApplication() != null
}

/** Who this process's audio capture is attributed to. */
object AudioAttribution {
    fun describe(): String = "uid=${Process.myUid()} package=${currentApplication()?.packageName ?: "-"}"
}

/** Calls [method] on the ContentProvider of [authority] with [extras]; null when no provider answers. */
object ExternalProviderCall {
    fun call(authority: String, method: String, extras: Bundle): Bundle? {
        val app = currentApplication() ?: return null
        return app.contentResolver.call(Uri.parse("content://$authority"), method, null, extras)
    }
}

/**
 * The adb system service (IAdbManager) and `cmd wifi status`: the phone's Wi-Fi is the one WifiManager
 * reports, and allowWirelessDebugging(alwaysAllow = true, bssid) allows wireless debugging on that network
 * for good. The stand-in adbd serves wireless debugging on the allowed networks only; the one the phone is
 * on when adbd starts is allowed (the user allowed it when first turning wireless debugging on).
 */
object AdbManager {
    private val allowedNetworks = java.util.Collections.synchronizedSet(mutableSetOf<String>())

    private fun wifi(): WifiInfo? = currentApplication()?.getSystemService(WifiManager::class.java)?.connectionInfo

    /** The BSSID of the current network, "" when none is known. */
    private fun currentNetwork(): String = wifi()?.bssid.orEmpty().lowercase()

    fun wifiStatus(): String = wifi()?.let { "WifiInfo: SSID: ${it.ssid}, BSSID: ${it.bssid}" }.orEmpty()

    fun allowWirelessDebugging(alwaysAllow: Boolean, bssid: String) {
        if (alwaysAllow) allowedNetworks += bssid.lowercase()
    }

    fun allowCurrentNetwork() {
        allowedNetworks += currentNetwork()
    }

    fun isCurrentNetworkAllowed(): Boolean = currentNetwork() in allowedNetworks
}

private fun currentApplication(): Application? = runCatching {
    Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Application?
}.getOrNull()
