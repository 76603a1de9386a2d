package com.evvirio.nimrecord.ui.common

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.work.Data
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.evvirio.nimrecord.transcription.model.DownloadableModel
import com.evvirio.nimrecord.transcription.model.ModelDownloadWorker
import com.evvirio.nimrecord.transcription.model.ModelRepository
import com.evvirio.nimrecord.transcription.model.ModelTransferWorker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.withContext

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
            // Disk presence wins over any work state, so a stale failed or running record never
            // hides an installed model.
            isInstalled -> Installed
            // A running download that has not published progress yet shows Waiting. A reported 0
            // still gives Downloading(0).
            workState == WorkInfo.State.RUNNING -> if (percent != null) Downloading(percent) else Waiting
            // Download awaiting start.
            workState == WorkInfo.State.ENQUEUED || workState == WorkInfo.State.BLOCKED -> Waiting
            // An in-flight import outranks both failures, so an older failed download cannot hide
            // an import that is running. A running download still outranks the import.
            isActive(importState) -> Importing(importPercent)
            // The two failure times are only compared when both links failed; otherwise a failed import wins.
            importState == WorkInfo.State.FAILED &&
                (workState != WorkInfo.State.FAILED || isImportNewer(importFailedAt, downloadFailedAt)) ->
                ImportFailed(importError, importOtherModelId, partialBytes) // import failed
            // Reached when the download failed and the import either did not fail or failed
            // earlier. For example, download failed at 2000 and import at 1000 gives Failed.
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

// NO_TIME is the Data sentinel for "no finishedAt timestamp".
private const val NO_TIME = -1L

/**
 * Observes the WorkManager download + import jobs for [model] and the
 * on-disk install flag, deriving a single [ModelDownloadState].
 * [refreshKey] forces a re-check after an out-of-band state change.
 * Re-emits whenever either flow emits or the keyed inputs change.
 */
@Composable
fun rememberModelDownloadState(
    model: DownloadableModel,
    refreshKey: Int = 0,
): State<ModelDownloadState> {
    val context = LocalContext.current
    // Repository calls get the application context, so the long-lived collector does not hold the
    // Activity.
    val appContext = remember(context) { context.applicationContext }
    val workManager = remember(context) { WorkManager.getInstance(context) }
    val modelId = model.id
    // This name is keyed on the id only, so it is recomputed when a different model id is passed.
    val workName = remember(modelId) { ModelDownloadWorker.workNameFor(model) }
    // The import runs under its own unique work name; its progress and result
    // are merged with the download's into one state.
    val importWorkName = remember(modelId) { ModelTransferWorker.importWorkName(model) }

    // The initial value reads disk state with no work info, so before WorkManager reports anything
    // the state is Installed, Paused or Absent. Changing any key, including refreshKey, cancels
    // the collector and restarts it, which re-reads disk.
    return produceState(
        initialValue = ModelDownloadState.from(
            isInstalled = ModelRepository.isInstalled(appContext, model),
            workState = null,
            percent = null,
            error = null,
            partialBytes = ModelRepository.partialBytes(appContext, model),
        ),
        workManager,
        workName,
        importWorkName,
        model.id,
        refreshKey,
    ) {
        // combine emits only after both unique-work flows have emitted once, then on every later
        // emission of either. An empty work list becomes null, which from() treats as no work for
        // that link.
        combine(
            workManager.getWorkInfosForUniqueWorkFlow(workName),
            workManager.getWorkInfosForUniqueWorkFlow(importWorkName),
        ) { downloads, imports -> downloads.lastOrNull() to imports.lastOrNull() }
            .collect { (info, importInfo) ->
                // Re-derive from the on-disk state every time WorkManager emits,
                // off the main thread.
                val (isInstalled, partialBytes) = withContext(Dispatchers.IO) {
                    // Both values are read in one IO hop, so each emission is derived from a
                    // single disk check.
                    Pair(
                        ModelRepository.isInstalled(appContext, model),
                        ModelRepository.partialBytes(appContext, model),
                    )
                }
                // When info is null, every download input is null. Keys missing from outputData
                // also read as null, and finishedAt() maps a missing key to null through the
                // NO_TIME default.
                value = ModelDownloadState.from(
                    isInstalled = isInstalled,
                    workState = info?.state,
                    percent = info?.let { ModelDownloadWorker.percentOf(it.progress) },
                    error = info?.outputData?.getString(ModelDownloadWorker.KEY_ERROR),
                    partialBytes = partialBytes,
                    importState = importInfo?.state,
                    importPercent = importInfo?.let { ModelTransferWorker.percentOf(it.progress) },
                    importError = importInfo?.outputData?.getString(ModelTransferWorker.KEY_ERROR),
                    importOtherModelId = importInfo?.outputData?.getString(ModelTransferWorker.KEY_OTHER_MODEL_ID),
                    downloadFailedAt = info?.outputData?.finishedAt(),
                    importFailedAt = importInfo?.outputData?.finishedAt(),
                )
            }
    }
}

// Reads the finishedAt timestamp, or null when only the sentinel is stored.
private fun Data.finishedAt(): Long? =
    getLong("finishedAt", NO_TIME).takeIf { it != NO_TIME }
