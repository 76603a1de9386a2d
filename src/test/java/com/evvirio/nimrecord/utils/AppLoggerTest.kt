package com.evvirio.nimrecord.utils

import android.content.Context
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.withLock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * AppLogger with its file sink (InitLogger, ReadTail, ClearLogs) and the shareable report.
 * The sink is process-global: the first test's Application names the file, so each test
 * drains the queue and clears the log and the journal first.
 */
@RunWith(RobolectricTestRunner::class)
class AppLoggerTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val journalHeader = "--- Setup journal (always on) ---"

    private fun logLines(): List<String> = runBlocking {
        fileMutex.withLock { logFile!!.takeIf { it.exists() }?.readLines() ?: emptyList() }
    }

    private fun awaitLog(what: String, timeoutMs: Long = 20_000, done: (List<String>) -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done(logLines())) {
            if (System.currentTimeMillis() > end) fail("log never showed $what")
            Thread.sleep(20)
        }
    }

    @Before fun drainAndClear() {
        val sentinel = "drain-${System.nanoTime()}"
        AppLogger.i("T", sentinel)
        awaitLog(sentinel) { lines -> lines.any { it.endsWith(sentinel) } }
        runBlocking { AppLogger.clear() }
        SetupJournal.file!!.delete()
    }

    @Test fun readTailPutsTheJournalBlockBeforeTheNewestLogLines() {
        AppLogger.i("CV:Grants", "granted")
        listOf("a", "b", "c").forEach { AppLogger.d("T", it) }
        awaitLog("c") { l -> l.lastOrNull()?.endsWith("D/T: c") == true }
        val tail = runBlocking { AppLogger.readTail(2) }.lines()
        assertEquals(journalHeader, tail[0])
        assertTrue(tail[1], tail[1].endsWith("I/CV:Grants: granted"))
        assertEquals(logLines().takeLast(2), tail.drop(2))
        assertEquals(listOf("b", "c"), tail.drop(2).map { it.substringAfter("D/T: ") })
    }

    @Test fun clearEmptiesTheLogButKeepsTheJournal() {
        AppLogger.i("CV:Grants", "granted")
        AppLogger.i("T", "noise")
        awaitLog("noise") { l -> l.any { it.endsWith("T: noise") } }
        runBlocking { AppLogger.clear() }
        val tail = runBlocking { AppLogger.readTail(100) }
        assertEquals(emptyList<String>(), logLines())
        assertEquals(2, tail.lines().filter { it.isNotEmpty() }.size)
        assertTrue(tail, tail.startsWith("$journalHeader\n") && tail.trimEnd().endsWith("I/CV:Grants: granted"))
    }

    @Test fun reportMergesLogAndJournalByTimestampKeepingTracesWithTheirLine() {
        SetupJournal.file!!.writeText("2000-01-01 00:00:00.000 I/CV:Grants: old\n\n")
        AppLogger.i("CV:Grants", "in both files")
        AppLogger.w("T", "new", IllegalStateException("bad"))
        awaitLog("new") { l -> l.any { it.endsWith("W/T: new") } }
        val report = AppLogger.buildShareableReport(context)!!
        assertEquals(context.cacheDir, report.parentFile)
        val lines = report.readLines()
        assertEquals("2000-01-01 00:00:00.000 I/CV:Grants: old", lines[0])
        assertEquals(1, lines.count { it.endsWith("in both files") })
        assertTrue(lines[1], lines[1].endsWith("I/CV:Grants: in both files"))
        assertTrue(lines[2], lines[2].endsWith("W/T: new"))
        assertEquals("java.lang.IllegalStateException: bad", lines[3])
        assertTrue(lines.drop(4).all { it.startsWith("\tat ") || it.startsWith("\t...") })
    }

    @Test fun reportIsNullWhenLogAndJournalAreEmpty() {
        assertNull(AppLogger.buildShareableReport(context))
        SetupJournal.file!!.writeText("\n  \n")
        assertNull(AppLogger.buildShareableReport(context))
    }

    @Test fun fileTrimsToTheNewest7500LinesOnReaching10000() {
        repeat(10_000) { AppLogger.d("T", "n=$it") }
        awaitLog("the trim") { l -> l.size == 7_500 && l.last().endsWith("n=9999") }
        assertEquals((2500 until 10_000).map { "n=$it" }, logLines().map { it.substringAfter("D/T: ") })
    }
}
