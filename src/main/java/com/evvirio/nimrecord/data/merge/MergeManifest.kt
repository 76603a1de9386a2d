package com.evvirio.nimrecord.data.merge

import com.evvirio.nimrecord.data.merge.AudioConcat.PartBoundary
import com.evvirio.nimrecord.data.recordings.db.MergePartEntry

/**
 * Pure flattening of merge [Input]s + their computed [PartBoundary]s into per-PART rows.
 */
object MergeManifest {

    /** One merge input: its display name + mtime, and the parts it already carries (empty for a raw file). */
    data class Input(val displayName: String, val lastModified: Long, val existingParts: List<MergePartEntry>)

    /**
     * Place in the global-frame space. An input without [Input.existingParts] is a
     * raw file → one part spanning its slot. An input WITH existingParts is an already-merged
     * file → its parts, in position order, are SHIFTED by the slot's frame and time offsets.
     * Parts are numbered consecutively from 1. Throws if the counts diverge (every input must
     * land somewhere).
     */
    fun flatten(inputs: List<Input>, boundaries: List<PartBoundary>): List<MergePartEntry> {
        require(inputs.size == boundaries.size) { "Every input needs to have landed somewhere" }
        val lines = ArrayList<MergePartEntry>()
        /**
         * Positions continue across all inputs. Offsets add the slot's start, e.g. slot frameStart
         * 1000 plus part frameStart 300 gives 1300, while counts and durations are kept.
         */
        fun emit(src: MergePartEntry, paired: PartBoundary) = MergePartEntry(
            "",
            lines.size + 1,
            src.sourceDisplayName,
            paired.frameStart + src.frameStart,
            src.frameCount,
            paired.startTimeUs + src.startTimeUs,
            src.durationUs,
            src.sourceLastModified,
            src.encoderDelayUs,
            src.encoderPaddingUs,
        )

        for ((index, input) in inputs.withIndex()) {
            val slot = boundaries[index]
            if (input.existingParts.isEmpty()) {
                // A raw file becomes one part at offset zero with the slot's own length and
                // encoder values, so emit places it exactly at the slot start.
                lines += emit(MergePartEntry("", 1, input.displayName, 0, slot.frameCount, 0, slot.durationUs, input.lastModified, slot.encoderDelayUs, slot.encoderPaddingUs), slot)
            } else {
                // Existing parts keep their own encoder delay and padding.
                input.existingParts.sortedBy { it.position }.forEach { lines += emit(it, slot) }
            }
        }
        return lines
    }
}
