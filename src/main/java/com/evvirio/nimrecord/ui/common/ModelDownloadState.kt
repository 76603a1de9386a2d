package com.evvirio.nimrecord.ui.common

import androidx.work.WorkInfo

/**
 * UI view of a model's acquisition lifecycle, derived from the download/import WorkManager states
 * and on-disk presence by [ModelDownloadState.from].
 */
sealed interface ModelDownloadState {

    /** Download is queued or running but no percentage is known yet. */
    data object Waiting : ModelDownloadState

    /** Downloading.
     *
     *@param percent progress in 0..100 */
    data class Downloading(val percent: Int) : ModelDownloadState

    /**
     * Network download paused: the partially downloaded data is kept and can be resumed from
     * [downloadedBytes].
     */
    data class Paused(val downloadedBytes: Long) : ModelDownloadState

    /**
     * Import phase. The percentage comes from the import job progress if available, null means indeterminate.
     */
    data class Importing(val percent: Int?) : ModelDownloadState

    /** Import failed, carrying the failed import job's error message and any kept partial download size. */
    data class ImportFailed(val reason: String?, val otherModelId: String?, val partialBytes: Long = 0L) : ModelDownloadState

    /** Installed. */
    data object Installed : ModelDownloadState

    /** Download failed, carrying the failed job's error message. */
    data class Failed(val reason: String?) : ModelDownloadState

    /** No model installed and not downloading. */
    data object Absent : ModelDownloadState

    companion object {

        /**
         * Derives the UI state from the download/import WorkInfo.State, percentage, error, resume offset, and on-disk presence.
         *
         * Priority: Installed > download Running (Waiting / Downloading with percent) >
         * download Enqueued / Blocked (Waiting) > import active (Importing with percent) >
         * import failed (ImportFailed) > download failed (Failed) > partial data on disk (Paused) >
         * Absent. When both links failed, the newer failure wins (see [isImportNewer]).
         *
         * @param partialBytes size of the partially downloaded data on disk; used as the resume offset for
         *   Paused and carried into ImportFailed.
         * @param importState state of the import work, or null when there is none.
         * @param importPercent import job's percentage, null when unknown.
         * @param importError source of ImportFailed.reason.
         * @param importOtherModelId source of ImportFailed.otherModelId.
         * @param downloadFailedAt failure time of the download link, null when it has none.
         * @param importFailedAt failure time of the import link, null when it has none.
         */
        fun from(
            isInstalled: Boolean,
            workState: WorkInfo.State?,
            percent: Int?,
            error: String?,
            partialBytes: Long = 0L,
            importState: WorkInfo.State? = null,
            importPercent: Int? = null,
            importError: String? = null,
            importOtherModelId: String? = null,
            downloadFailedAt: Long? = null,
            importFailedAt: Long? = null,
        ): ModelDownloadState = when {
            isInstalled -> Installed
            workState == WorkInfo.State.RUNNING -> if (percent != null) Downloading(percent) else Waiting
            // Download awaiting start.
            workState == WorkInfo.State.ENQUEUED || workState == WorkInfo.State.BLOCKED -> Waiting
            isActive(importState) -> Importing(importPercent)
            // The two failure times are only compared when both links failed; otherwise a failed import wins.
            importState == WorkInfo.State.FAILED &&
                (workState != WorkInfo.State.FAILED || isImportNewer(importFailedAt, downloadFailedAt)) ->
                ImportFailed(importError, importOtherModelId, partialBytes) // import failed
            workState == WorkInfo.State.FAILED -> Failed(error)
            // Partial data on disk: resumable from that offset.
            partialBytes > 0L -> Paused(partialBytes)
            else -> Absent
        }

        /** Whether a work state counts as still in flight (running, enqueued or blocked). */
        private fun isActive(state: WorkInfo.State?): Boolean = state == WorkInfo.State.RUNNING || state == WorkInfo.State.ENQUEUED || state == WorkInfo.State.BLOCKED

        /**
         * `>=`: equal failure times go to the import link. A missing time counts as the oldest.
         */
        private fun isImportNewer(importFailedAt: Long?, downloadFailedAt: Long?): Boolean =
            (importFailedAt ?: Long.MIN_VALUE) >= (downloadFailedAt ?: Long.MIN_VALUE)
    }
}
