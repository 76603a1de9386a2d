package com.evvirio.nimrecord.data.merge

import com.evvirio.nimrecord.data.recordings.ImportedRecording
import com.evvirio.nimrecord.data.recordings.RecordingsRepository.RecordingItem

/**
 * Picks the recordings that can be merged with a given recording: those of the same caller.
 */
object MergeCandidates {
    private const val TAIL_DIGITS = 9

    /** DOESNT INCLUDE IMPORTED RECORDINGS
     *
     */
    fun canMerge(item: RecordingItem): Boolean = !ImportedRecording.isImported(item.displayName);

    /**
     * The merge candidates for [primary] within [all], in the order of [all], MINUS THE PRIMARY ITSELF.
     * A candidate must be mergeable and share the primary's merge key.
     */

    fun of(primary: RecordingItem, all: List<RecordingItem>): List<RecordingItem> {
        if (!canMerge(primary)) return emptyList()
        val key = primary.mergeKey() ?: return emptyList()
        return all.filter {
            it.displayName != primary.displayName
                    && canMerge(it)
                    && it.mergeKey() == key
        }
    }

    /** The contact name when resolved, otherwise the number's trailing [TAIL_DIGITS] digits. */
    private fun RecordingItem.mergeKey(): String? {
        val contact = contactName
        // A resolved contact name wins, so it never matches an item keyed only by number.
        if (contact != null) return contact
        val digits = number?.filter { it.isDigit() }?.takeIf { it.isNotEmpty() } ?: return null
        // Comparing only the last nine digits lets differently prefixed forms of one number match,
        // e.g. digits 15550102345 key as 550102345. Shorter numbers are kept whole.
        return if (digits.length >= TAIL_DIGITS) digits.takeLast(TAIL_DIGITS) else digits
    }
}
