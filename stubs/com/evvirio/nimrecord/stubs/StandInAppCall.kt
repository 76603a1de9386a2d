/*
 * STAND-IN for another app's call (WhatsApp, Signal, ...) as the phone's privileged shell process
 * sees it: the calling app's uid while it plays call audio, its ongoing-call notification (the
 * caller's name, which some apps fill in only after a while, and the call timer shown once answered),
 * and the call's audio: the far party (what the app plays, heard through the VoIP AudioPolicy
 * loopback's REMOTE_SUBMIX sink, silent until answered) and the near party (the microphone). The
 * recorder reads the notification through AppCallNotifications, as it would read the phone's
 * notification service. This machine has no calling apps; tests drive a call with ring/showCaller/
 * answer/hangUp and plug [read] into Robolectric's AudioRecord source.
 */
package com.evvirio.nimrecord.stubs

import android.media.AudioRecord
import android.media.MediaRecorder

object StandInAppCall {

    private class Call(val packageName: String, val uid: Int, @Volatile var callerName: String?) {
        @Volatile var answered = false
    }

    @Volatile
    private var call: Call? = null

    /** The near party's voice (the phone's microphone) and the far party's (what the calling app plays). */
    val near = StandInCallAudio(frequencyHz = 440.0, amplitude = 0.3)
    val far = StandInCallAudio(frequencyHz = 1000.0, amplitude = 0.3)

    /** The app [packageName] (running as [uid]) starts a call; its notification names [callerName] if it knows it yet. */
    fun ring(packageName: String, uid: Int, callerName: String? = null) {
        call = Call(packageName, uid, callerName)
    }

    /** The app's notification now names the caller. */
    fun showCaller(name: String) {
        call?.callerName = name
    }

    /** The call is answered: the notification shows its timer and the far party is heard. */
    fun answer() {
        call?.answered = true
    }

    fun hangUp() {
        call = null
    }

    /** What [record] hears: the far party on the loopback sink once the call is answered, else the near party. */
    fun read(record: AudioRecord, buffer: ShortArray, offset: Int, size: Int): Int {
        val farSide = record.audioSource == MediaRecorder.AudioSource.REMOTE_SUBMIX
        val read = (if (farSide) far else near).read(record, record.channelCount, buffer, offset, size)
        if (farSide && call?.answered != true) buffer.fill(0, offset, offset + read)
        return read
    }

    internal fun callAppUid(): Int = call?.uid ?: -1

    internal fun callerName(packageName: String): String? = call?.takeIf { it.packageName == packageName }?.callerName

    internal fun answered(packageName: String): Int = call?.takeIf { it.packageName == packageName }?.let { if (it.answered) 1 else 0 } ?: -2
}

/** The phone's active notifications and audio players as the shell reads them: the app in a call and its call notification. */
object AppCallNotifications {
    /** The uid of the app playing call audio (USAGE_VOICE_COMMUNICATION), or -1. */
    fun callAppUid(): Int = StandInAppCall.callAppUid()

    /** The caller named by [packageName]'s ongoing-call notification, or null. */
    fun callerName(packageName: String): String? = StandInAppCall.callerName(packageName)

    /** 1 when [packageName]'s call notification shows its call timer, 0 while it rings, -2 without a call notification. */
    fun answered(packageName: String): Int = StandInAppCall.answered(packageName)
}
