package com.evvirio.nimrecord.ui.common

import com.evvirio.nimrecord.data.merge.MergePhase

data class MergeProgressState(
    val isUnMerge: Boolean,
    val current: Int,
    val total: Int,
    val finished: Boolean = false,
    val detail: String = "",
    /** Current phase, or null when none applies. [isBusyPhase] is true for
     * [MergePhase.DOWNLOADING] and [MergePhase.DELETING_TEMP] while not [finished]. */
    val phase: MergePhase? = null
) {
    /**
     * This is computed on every read rather than stored, so copy() with a new phase or finished
     * value updates it.
     */
    val isBusyPhase: Boolean
        get() = !finished && (phase == MergePhase.DOWNLOADING || phase == MergePhase.DELETING_TEMP)
}
