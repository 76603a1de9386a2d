package com.evvirio.nimrecord.system.storage

/**
 * Pure logic describing which recordings exceed the configured storage cap and should be evicted
 * (deleted) from the device.
 *
 * Priority rules:
 * - Only consider recordings when the folder total strictly exceeds the cap.
 * - Protected recordings are never selected for eviction. Protected recordings are:
 *   - Favourited recordings.
 *   - Imported recordings.
 * - If protections prevent enough eviction, the policy selects as many as possible without touching
 *   protected files and callers should treat it as a best-effort signal (the cap can remain exceeded).
 * - When eviction is possible, evict oldest-first (by lastModified ascending, with displayName as a
 *   stable tie-breaker).
 *
 * Thread-safe: no shared mutable state; inputs are plain data classes.
 */
object StorageCapPolicy {

    /** One file as seen by the policy. The policy never touches the Android APIs. */
    data class Candidate(
        /** Display name — returned verbatim in the eviction list. */
        val displayName: String,
        /** File size in bytes; files with a non-positive size are never selected. */
        val sizeBytes: Long,
        /** Last-modified timestamp, used for oldest-first ordering. */
        val lastModified: Long,
        /** True when this recording has been flagged as a favourite. */
        val isFavourite: Boolean,
        /**
         * True when this recording originated from import rather than our own recording pipeline.
         * Imported files are protected from auto-eviction.
         */
        val isImported: Boolean = false,
    )

    // The preset caps, smallest enabling value first. 0 = unlimited (evict nothing).
    val PRESET_BYTES: List<Long> = listOf(
        0L,                         // Unlimited
        1L * 1024 * 1024 * 1024,   // 1 GB
        2L * 1024 * 1024 * 1024,   // 2 GB
        5L * 1024 * 1024 * 1024,   // 5 GB
        10L * 1024 * 1024 * 1024,  // 10 GB
    )

    /**
     * Returns the display names of all non-favourite, non-imported recordings that must be deleted
     * to bring the total size of [candidates] at or below [capBytes].
     *
     * Returns an empty list when [capBytes] is 0 (unlimited) or when the folder is already within
     * the cap. Favourites and imported recordings are never included even if that leaves the total
     * above the cap.
     */
    fun selectForEviction(candidates: List<Candidate>, capBytes: Long): List<String> {
        /**
         * A cap of 0 or below means unlimited, so nothing is ever evicted, whatever the folder
         * holds.
         */
        if (capBytes <= 0) return emptyList()
        /**
         * Negative sizes count as zero, so a bad entry cannot shrink the total and hide an
         * overage.
         */
        var totalBytes = candidates.sumOf { it.sizeBytes.coerceAtLeast(0) }
        if (totalBytes <= capBytes) return emptyList()

        val toEvict = mutableListOf<String>()
        /**
         * Protected and zero-size files are dropped before sorting. Ties on lastModified fall back
         * to displayName, so equal inputs always give the same list.
         */
        candidates
            .filterNot { it.isFavourite || it.isImported }
            .filter { it.sizeBytes > 0 }
            .sortedWith(compareBy({ it.lastModified }, { it.displayName }))
            .forEach { candidate ->
                if (totalBytes <= capBytes) return@forEach
                // Example: cap 1 GB, files A (oldest, 600 MB) and B (700 MB), total 1300 MB. A is
                // taken, leaving 700 MB, so B is skipped.
                toEvict += candidate.displayName
                // Once the total is at or under the cap, the remaining candidates are passed over
                // without being added.
                totalBytes -= candidate.sizeBytes.coerceAtLeast(0)
            }
        /**
         * Names come back oldest first. The total may still exceed the cap when protected files
         * make up most of it.
         */
        return toEvict
    }
}
