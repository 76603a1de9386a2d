/*
 * Same test as the constructor check, but keyed on AudioRecord.startRecording, with the root cause
 * found through VendorConstructorCrash.rootCause.
 */
package com.evvirio.nimrecord.server

/**
 * 识别 AudioRecord.startRecording 内部抛出的 NPE：根因是 NullPointerException，
 * 栈中含 AudioRecord.startRecording，且栈顶不在 AudioRecord 自身。
 */
object VendorStartCrash {
    fun matches(error: Throwable): Boolean {
        val cause = VendorConstructorCrash.rootCause(error)
        if (cause !is NullPointerException) return false
        val frames = cause.stackTrace
        val startSite = frames.indexOfFirst {
            it.className == "android.media.AudioRecord" && it.methodName == "startRecording"
        }
        // Index -1 (absent) or 0 fails; frame 0 must lie outside AudioRecord.
        return startSite > 0 && frames[0].className != "android.media.AudioRecord"
    }
}
