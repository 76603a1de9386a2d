package com.evvirio.nimrecord.ui.common

import android.content.Context
import com.evvirio.nimrecord.integrations.adb.AdbShell
import com.evvirio.nimrecord.integrations.adb.ShellGrantGate

/**
 * Probes the OEM gate, but only when [ShellGrantGate] advises it for the
 * current shell-grant state. Returns null in every no-advise case without
 * touching the gate, and null on any failure.
 */
suspend fun loadOemGate(context: Context): ShellGrantGate.OemGate? = try {
  // Both state reads run inside the try, so a throwing read also yields null.
  if (
    ShellGrantGate.shouldAdvise(
      AdbShell.shellGrantState(context),
      AdbShell.hasWriteSecureSettings(context),
    )
  ) {
    AdbShell.oemGate(context)
  } else {
    null
  }
} catch (_: Throwable) {
  null
}
