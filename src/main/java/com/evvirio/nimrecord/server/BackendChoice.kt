package com.evvirio.nimrecord.server

import com.evvirio.nimrecord.data.PrivilegedMode

/** Which backend starts the recorder process: Shizuku's user service, or the app's own ADB shell. */
enum class BackendChoice {
    SHIZUKU,
    ADB;

    companion object {
        fun of(mode: PrivilegedMode): BackendChoice = if (mode.needsShizuku) SHIZUKU else ADB
    }
}
