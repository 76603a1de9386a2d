package com.evvirio.nimrecord.data.recordings

import android.content.Intent

/**
 * The rule for an inbound audio share. This only decides; the caller acts.
 */
object SharedAudio {

    /**
     * Why a share was refused.
     */
    enum class Reason {
        NOT_A_SHARE,
        NOTHING_SHARED,
        /** The app is not set up yet. */
        NOT_SET_UP,
    }

    sealed interface Verdict {
        /** Hand the shared file to the importer. */
        data object Import : Verdict

        /** Refuse, with the reason why. */
        data class Refuse(val reason: Reason) : Verdict
    }

    /**
     * [action] is the intent action, [hasStream] whether a stream was
     * present, and [isAppSetUp] whether the app is set up.
     */
    fun verdictFor(action: String?, hasStream: Boolean, isAppSetUp: Boolean): Verdict = when {
        // The checks run in this order, so the first failing one gives the reason. Any other
        // action is refused even when a stream is present.
        action != Intent.ACTION_SEND -> Verdict.Refuse(Reason.NOT_A_SHARE)
        !hasStream -> Verdict.Refuse(Reason.NOTHING_SHARED)
        !isAppSetUp -> Verdict.Refuse(Reason.NOT_SET_UP)
        else -> Verdict.Import
    }
}
