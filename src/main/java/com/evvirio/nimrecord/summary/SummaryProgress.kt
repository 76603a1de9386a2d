package com.evvirio.nimrecord.summary

/** How far a summary run is, from the passes the model has finished over the transcript. */
object SummaryProgress {
    /** About how long the model takes over one pass of the transcript. */
    private const val MS_PER_CHUNK = 20_000L

    /** The percentage the finished passes account for. */
    fun chunkAnchor(completed: Int, total: Int): Int =
        if (total <= 0) 0 else (completed.coerceIn(0, total) * 100) / total

    /** About how long a run of [totalChunks] passes takes. */
    fun estimatedMs(totalChunks: Int): Long = totalChunks.coerceAtLeast(1) * MS_PER_CHUNK
}
