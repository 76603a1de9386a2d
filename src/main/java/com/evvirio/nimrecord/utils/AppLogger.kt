package com.evvirio.nimrecord.utils

import android.content.Context
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.io.BufferedWriter
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// The file sink's state, shared with initLogger(), clearLogs() and readTail().
internal val fileMutex = Mutex()
internal var logWriter: BufferedWriter? = null
internal var logFile: File? = null
internal var lineCount = 0
internal val channel = Channel<String>(Channel.UNLIMITED)

/** Writes what the writer holds, so that a reader of [logFile] sees every line sent so far. */
internal fun flushSync() {
    runBlocking { fileMutex.withLock { logWriter?.flush() } }
}

/**
 * The app's log: every line goes to logcat at once and, once [init] has named the log file,
 * to that file through [channel]. Safe to call before init and in the recorder process, which has no Context.
 */
object AppLogger {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
    private val STAMPED = Regex("""\d{4}-\d{2}-\d{2} \d{2}:\d{2}:\d{2}\.\d{3}""")

    fun init(context: Context) {
        if (logFile != null) return
        logFile = File(context.filesDir, "app.log")
        SetupJournal.init(File(context.filesDir, "setup-journal.log"))
        scope.launch { initLogger() }
    }

    fun d(tag: String, message: String) = log(Log.DEBUG, "D", tag, message, null)
    fun i(tag: String, message: String) = log(Log.INFO, "I", tag, message, null)
    fun w(tag: String, message: String, throwable: Throwable? = null) = log(Log.WARN, "W", tag, message, throwable)
    fun e(tag: String, message: String, throwable: Throwable? = null) = log(Log.ERROR, "E", tag, message, throwable)

    private fun log(priority: Int, level: String, tag: String, message: String, throwable: Throwable?) {
        val text = if (throwable == null) message else message + "\n" + Log.getStackTraceString(throwable)
        runCatching { Log.println(priority, tag, text) }
        val line = "${synchronized(stamp) { stamp.format(Date()) }} $level/$tag: $text"
        SetupJournal.record(tag, line)
        if (logFile != null) channel.trySend(line)
    }

    suspend fun readTail(maxLines: Int): String = com.evvirio.nimrecord.utils.readTail(maxLines) ?: ""

    suspend fun clear() = clearLogs()

    /**
     * The log and the setup journal as one file in the cache, lines ordered by their timestamps;
     * null when there is nothing to report.
     */
    fun buildShareableReport(context: Context): File? {
        flushSync()
        // A line without a timestamp (a stack trace) stays with the entry above it; a journal
        // entry that is also in the log is reported once.
        val entries = mutableListOf<String>()
        listOfNotNull(logFile, SetupJournal.file).filter { it.exists() }.forEach { file ->
            file.readLines().filter { it.isNotBlank() }.forEachIndexed { i, line ->
                if (i > 0 && !STAMPED.matches(line.take(23))) entries[entries.lastIndex] += "\n" + line
                else entries += line
            }
        }
        if (entries.isEmpty()) return null
        val report = File(context.cacheDir, "nimrecord-log.txt")
        report.writeText(entries.distinct().sortedWith(ShareableReportOrder()).joinToString("\n") + "\n")
        return report
    }
}

/**
 * The setup journal: the lines of the tags that SetupJournalPolicy allows, kept apart from the
 * log so that clearing or trimming the log never loses how the app was set up.
 */
object SetupJournal {
    var file: File? = null
        private set

    @Volatile
    private var closed = true

    fun init(file: File) {
        this.file = file
        closed = false
    }

    @Synchronized
    fun record(tag: String, line: String) {
        val target = file ?: return
        if (!SetupJournalPolicy.shouldRecord(tag, closed, target.length())) return
        runCatching { target.appendText(line + "\n") }
    }

    fun readForReport(): String? = file?.takeIf { it.exists() }?.readText()?.takeIf { it.isNotBlank() }
}
