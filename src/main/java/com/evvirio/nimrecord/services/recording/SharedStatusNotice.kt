package com.evvirio.nimrecord.services.recording

import android.app.Notification

/**
 * The status notification on [ID] has one owner at a time: while a call is being
 * recorded the recording sticky carries it; otherwise it returns to the standby
 * indicator.
 */
object SharedStatusNotice {
    /**
     * The recording sticky and the standby notice must both post on this id for the handover to
     * replace one with the other.
     */
    const val ID = 4720

    /** True while a call recording's sticky carries the status content. */
    val isHeldByRecording: Boolean
        get() = recordingNotification != null

    /**
     * A sticky was posted on this id whose channel isn't [ownChannelId] while no
     * recording holds it — it should be replaced.
     */
    fun isStale(postedChannelId: String?, ownChannelId: String): Boolean =
        !isHeldByRecording && postedChannelId != null && postedChannelId != ownChannelId

    /**
     * Content a keep-alive spawn posts on [ID]: the recording sticky while a
     * recording holds it, [own] otherwise.
     */
    fun contentForKeepAlive(own: Notification): Notification =
        recordingNotification ?: own

    /** Fired when the recording claim ends, and on a refresh request while unclaimed. */
    @Volatile
    var onReleased: (() -> Unit)? = null

    // The live recording sticky — kept so the keep-alive spawns it instead of its
    // own content (see contentForKeepAlive) for the rest of the recording's life.
    @Volatile
    private var recordingNotification: Notification? = null

    /** A recording sticky is being posted on [ID] and owns the content from here. */
    fun claim(notification: Notification) {
        // A later claim replaces the earlier sticky, and claiming fires no callback.
        recordingNotification = notification
    }

    /** The recording sticky is gone; the owner returns to the standby notice. */
    fun release() {
        // Releasing when nothing is claimed does nothing, so onReleased fires at most once per
        // claim.
        if (!isHeldByRecording) return
        recordingNotification = null
        // The field is cleared first, so the callback already sees isHeldByRecording as false.
        onReleased?.invoke()
    }

    /**
     * Ask the standby owner to re-assert its notice; ignored while a recording
     * holds it.
     */
    fun requestRefresh() {
        if (isHeldByRecording) return
        onReleased?.invoke()
    }

    /** Test support: back to a clean process-wide state. */
    fun resetForTest() {
        // Neither field is reset through release, so no callback fires.
        recordingNotification = null
        onReleased = null
    }
}
