package com.evvirio.nimrecord.ui.screens

import com.evvirio.nimrecord.data.PrivilegedMode
import com.evvirio.nimrecord.server.ShizukuStatus

/** Which Shizuku option the Settings screen offers, derived from the Shizuku status and the privileged mode. */
enum class ShizukuOffer {
    Fork,
    NotRunning,
    NeedsPermission,
    Active;

    /** The Shizuku choice is selectable only in the [Fork] state. */
    val canChooseShizuku get() = this == Fork

    companion object {
        /**
         * Branch order matters: a missing or stopped Shizuku wins over the mode, and a mode
         * without Shizuku gives Fork even without permission.
         */
        fun from(status: ShizukuStatus, mode: PrivilegedMode): ShizukuOffer = when {
            status == ShizukuStatus.NOT_INSTALLED || status == ShizukuStatus.NOT_RUNNING -> NotRunning
            !mode.needsShizuku -> Fork
            status == ShizukuStatus.NO_PERMISSION -> NeedsPermission
            else -> Active
        }
    }
}
