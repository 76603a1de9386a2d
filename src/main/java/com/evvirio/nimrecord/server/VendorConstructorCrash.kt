/*
 * Detects a NullPointerException thrown inside the AudioRecord constructor by code outside
 * AudioRecord; wrappers are unwrapped first, and VendorStartCrash reuses rootCause.
 */
package com.evvirio.nimrecord.server

/**
 * 识别 AudioRecord 构造方法内部抛出的 NPE：根因是 NullPointerException，
 * 栈中含 AudioRecord.<init>，且栈顶不在 AudioRecord 自身。
 */
object VendorConstructorCrash {
    fun matches(error: Throwable): Boolean {
        val cause = rootCause(error)
        if (cause !is NullPointerException) return false
        val frames = cause.stackTrace
        val ctorSite = frames.indexOfFirst {
            it.className == "android.media.AudioRecord" && it.methodName == "<init>"
        }
        // ctorSite of -1 (absent) or 0 fails; frame 0 must lie outside AudioRecord, so the throw
        // came from code it called.
        return ctorSite > 0 && frames[0].className != "android.media.AudioRecord"
    }

    fun rootCause(error: Throwable): Throwable {
        var error: Throwable = error
        // The identity check stops a self-referencing cause from looping forever.
        while (error.cause != null && error.cause !== error) {
            error = error.cause!!
        }
        return error
    }
}
