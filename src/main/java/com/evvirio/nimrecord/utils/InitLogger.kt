/*
 * Counts the lines already in the log and opens an appending writer, then writes and flushes each
 * line taken from channel, trimming the file to its newest 7 500 lines at 10 000, all under
 * fileMutex.
 */
package com.evvirio.nimrecord.utils

import java.io.BufferedWriter
import java.io.FileWriter

import kotlinx.coroutines.sync.withLock

internal suspend fun initLogger() {
  fileMutex.withLock {
    lineCount = logFile?.takeIf { it.exists() }?.readLines()?.size ?: 0
    logWriter = logFile?.let { BufferedWriter(FileWriter(it, true)) }
  }
  for (line in channel) {
    fileMutex.withLock {
      logWriter?.let { writer ->
        writer.write(line)
        writer.newLine()
        writer.flush()
        lineCount++
      }
      // Once the file reaches 10 000 lines, keep only the newest 7 500.
      if (lineCount >= 10_000) {
        logWriter?.close()
        logFile?.takeIf { it.exists() }?.let { file ->
          val kept = file.readLines().takeLast(7_500)
          // The trailing newline keeps the next appended line on its own row.
          file.writeText(kept.joinToString("\n") + "\n")
          lineCount = kept.size
        }
        logWriter = logFile?.let { BufferedWriter(FileWriter(it, true)) }
      }
    }
  }
}
