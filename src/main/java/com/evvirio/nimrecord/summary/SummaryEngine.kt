package com.evvirio.nimrecord.summary

import com.evvirio.nimrecord.stubs.StandInSummaryModel
import com.evvirio.nimrecord.utils.AppLogger
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Runs the summary model over a transcript. A transcript longer than the model reads at once is
 * read in passes: each pass gets the document the passes before it wrote and refines it with its
 * part of the transcript. One run at a time, process-wide.
 */
object SummaryEngine {
    private const val TAG = "CV:SummaryEngine"

    /** Most transcript characters one pass reads. */
    private const val CHUNK_CHARS = 6_000

    @Volatile
    private var running = false
    private val abortRequested = AtomicBoolean(false)

    fun isRunning(): Boolean = running

    /** Asks the running pass to stop; [summarise] then returns null. */
    fun requestAbort() = abortRequested.set(true)

    /**
     * The summary of [transcript] (one line a segment) in [language], as a document following
     * [SummaryGrammar.JSON], written by the model in [modelFile]; null when aborted or blank.
     * [onChunk] hears how many passes are done out of how many.
     */
    fun summarise(
        modelFile: File,
        transcript: String,
        language: String,
        onChunk: (completed: Int, total: Int) -> Unit,
    ): String? {
        abortRequested.set(false)
        running = true
        try {
            val chunks = chunksOf(transcript)
            onChunk(0, chunks.size)
            val model = StandInSummaryModel.load(modelFile)
            AppLogger.i(TAG, "Summarising ${transcript.length} chars in ${chunks.size} pass(es), lang=$language")
            var document: String? = null
            for ((i, chunk) in chunks.withIndex()) {
                document = model.complete(document, chunk, language, SummaryGrammar.JSON) { abortRequested.get() }
                    ?: return null.also { AppLogger.i(TAG, "Aborted in pass ${i + 1}/${chunks.size}") }
                onChunk(i + 1, chunks.size)
            }
            return document
        } finally {
            running = false
        }
    }

    /** Whole lines, packed into passes of at most [CHUNK_CHARS] (a longer line is cut). */
    private fun chunksOf(transcript: String): List<String> {
        val chunks = mutableListOf<String>()
        val current = StringBuilder()
        for (line in transcript.lines().filter { it.isNotBlank() }.flatMap { it.chunked(CHUNK_CHARS) }) {
            if (current.isNotEmpty() && current.length + 1 + line.length > CHUNK_CHARS) {
                chunks += current.toString()
                current.clear()
            }
            if (current.isNotEmpty()) current.append('\n')
            current.append(line)
        }
        if (current.isNotEmpty()) chunks += current.toString()
        return chunks
    }
}
