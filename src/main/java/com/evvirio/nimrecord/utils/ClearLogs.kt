/*
 * Deletes the log under fileMutex, then reopens an appending writer so later lines start a fresh
 * file counted from zero.
 */
package com.evvirio.nimrecord.utils

import java.io.BufferedWriter
import java.io.FileWriter

import kotlinx.coroutines.sync.withLock

internal suspend fun clearLogs() {
  fileMutex.withLock {
    logWriter?.close()
    logFile?.delete()
    logWriter = logFile?.let { BufferedWriter(FileWriter(it, true)) }
    lineCount = 0
  }
}
