package com.evvirio.nimrecord.ui.common

/** Which offline-recording action the dialog covers. */
enum class OfflineDialogMode {
  /**
   * Only the action kind; progress is tracked by OfflinePhase.
   */
  ENABLE,
  DISABLE,
}
