package com.evvirio.nimrecord.server

import androidx.annotation.StringRes
import com.evvirio.nimrecord.R

/** How a switch of the privileged mode ended; [messageRes] says why a mode isn't ready. */
enum class ModeSwitchResult(@param:StringRes val messageRes: Int) {
    READY(R.string.mode_switch_working),
    SHIZUKU_NOT_INSTALLED(R.string.settings_shizuku_not_installed),
    SHIZUKU_NOT_RUNNING(R.string.settings_shizuku_not_running),
    SHIZUKU_NO_PERMISSION(R.string.settings_shizuku_no_permission),
    ADB_NOT_CONNECTED(R.string.mode_switch_adb_not_connected);

    fun isReady(): Boolean = this == READY
}
