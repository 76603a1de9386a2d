package com.evvirio.nimrecord.ui.common

/**
 * What the transcribing pill needs to draw.
 */
sealed interface TranscribingPillState {
    /**
     * Work is running but has not reported a positive `total` yet — nothing to draw, but the
     * title row is still occupied.
     */
    data object Starting : TranscribingPillState

    /**
     * Nothing is running: draw nothing and reserve no width.
     */
    data object Hidden : TranscribingPillState

    /** A running batch of exactly one item — no position to count. */
    data class Single(
        val current: String?,
        val percent: Int = 0,
    ) : TranscribingPillState

    /** A batch of `total > 1` items; `position` has already been clamped to `≤ total`. */
    data class Batch(
        val position: Int,
        val total: Int,
        val current: String?,
        val percent: Int = 0,
    ) : TranscribingPillState

    /** Whether this state takes over the title row; [Hidden] is the only variant that doesn't. */
    val occupiesTitleSlot: Boolean get() = this != Hidden

    /** The name of the item currently being transcribed, or null when there is none. */
    fun currentName(): String? = when (this) {
        is Single -> current
        is Batch -> current
        Starting, Hidden -> null
    }

    /** Copies in a new percentage (a no-op on Starting/Hidden). */
    fun withPercent(percent: Int): TranscribingPillState = when (this) {
        is Single -> copy(percent = percent)
        is Batch -> copy(percent = percent)
        Starting, Hidden -> this
    }

    /** This state's percent iff its current item is [displayName], else 0. */
    fun percentFor(displayName: String): Int = when (this) {
        is Single -> if (current == displayName) percent else 0
        is Batch -> if (current == displayName) percent else 0
        // A mismatched or null current item yields 0, so rows for other items never show this
        // progress.
        Starting, Hidden -> 0
    }

    companion object {
        /**
         * Maps the running flag plus the batch counters to the pill's state. `position` is
         * completed-so-far + 1, clamped so it never exceeds `total`; `current` is passed
         * through as is and may be null.
         */
        fun from(
            isRunning: Boolean,
            completed: Int,
            total: Int,
            current: String?,
            percent: Int = 0,
        ): TranscribingPillState = when {
            // Checked first, so leftover counters never show a pill once work stops running.
            !isRunning -> Hidden
            // A zero or negative total means the counters are not reported yet, whatever completed
            // says.
            total <= 0 -> Starting
            // Only a total above one yields Batch. Position is completed + 1, capped at total:
            // completed 0 of 5 shows 1/5, and completed 3 of 3 shows 3/3, not 4/3.
            total == 1 -> Single(current, percent)
            else -> Batch(
                position = (completed + 1).coerceAtMost(total),
                total = total,
                current = current,
                percent = percent,
            )
        }
    }
}
