package com.evvirio.nimrecord.utils

import android.util.Log

/**
 * The setup journal, as its own block, followed by the last [maxLines] lines of the log.
 * Without a readable log only the journal is returned; `null` if reading the log fails.
 */
internal suspend fun readTail(maxLines: Int): String? {
  // The trailing newline keeps the first tail line off the journal's last line.
  val journal = SetupJournal.readForReport()?.trimEnd()?.let { "--- Setup journal (always on) ---\n$it\n" }
  val file = logFile ?: return journal
  return try {
    if (!file.exists() || file.length() == 0L) return journal
    flushSync()
    val lines = file.readLines()
    val tail = if (lines.size <= maxLines) lines else lines.takeLast(maxLines)
    (journal ?: "") + tail.joinToString("\n")
  } catch (t: Throwable) {
    Log.w("AppLogger", "Could not read the log for viewing: ${t.message}")
    null
  }
}
