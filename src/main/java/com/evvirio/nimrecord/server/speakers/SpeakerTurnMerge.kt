package com.evvirio.nimrecord.server.speakers

/**
 * Stitches speaker turns that were detected independently in chunks into one session-wide
 * timeline.
 *
 * Each turn gets the absolute session offset of its chunk added; overlap/duplicate turns (a segment
 * straddling a chunk boundary) are collapsed, and adjacent turns from the same channel coalesce.
 */
object SpeakerTurnMerge {
    /**
     * @param chunks Per chunk: its absolute session offset in ms plus its chunk-local turns.
     * @return [SpeakerTurn]s with absolute session times, overlap-collapsed and same-channel coalesced.
     */
    fun stitch(chunks: List<Pair<Long, List<SpeakerTurn>>>): List<SpeakerTurn> {
        val out = ArrayList<SpeakerTurn>()
        // Sorting by offset keeps absolute start times ascending across chunks, which the
        // start-time check below relies on.
        for ((offset, turns) in chunks.sortedBy { it.first }) {
            for (turn in turns) {
                val abs = offset + turn.startMs
                val last = out.lastOrNull()
                // Example: offset 30000 plus local start 0 gives 30000; if the last kept turn
                // already starts at 30000, this turn is dropped.
                if (last != null && abs <= last.startMs) continue // duplicate/overlap of a boundary turn
                // The earlier start is kept, so a coalesced run begins where that channel first
                // spoke.
                if (last != null && last.channel == turn.channel) continue // coalesce with previous turn
                out.add(SpeakerTurn(abs, turn.channel))
            }
        }
        return out
    }
}
