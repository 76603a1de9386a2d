package com.evvirio.nimrecord.ui.common

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.work.Data
import androidx.work.WorkManager
import com.evvirio.nimrecord.transcription.model.DownloadableModel
import com.evvirio.nimrecord.transcription.model.ModelDownloadWorker
import com.evvirio.nimrecord.transcription.model.ModelRepository
import com.evvirio.nimrecord.transcription.model.ModelTransferWorker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.withContext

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
    val appContext = remember(context) { context.applicationContext }
    val workManager = remember(context) { WorkManager.getInstance(context) }
    val modelId = model.id
    val workName = remember(modelId) { ModelDownloadWorker.workNameFor(model) }
    // The import runs under its own unique work name; its progress and result
    // are merged with the download's into one state.
    val importWorkName = remember(modelId) { ModelTransferWorker.importWorkName(model) }

    return produceState(
        initialValue = ModelDownloadState.from(
            isInstalled = ModelRepository.isInstalled(appContext, model),
            state = null,
            percentComplete = null,
            errorMessage = null,
            partialBytes = ModelRepository.partialBytes(appContext, model),
        ),
        workManager,
        workName,
        importWorkName,
        model.id,
        refreshKey,
    ) {
        combine(
            workManager.getWorkInfosForUniqueWorkFlow(workName),
            workManager.getWorkInfosForUniqueWorkFlow(importWorkName),
        ) { downloads, imports -> downloads.lastOrNull() to imports.lastOrNull() }
            .collect { (info, importInfo) ->
                // Re-derive from the on-disk state every time WorkManager emits,
                // off the main thread.
                val (isInstalled, partialBytes) = withContext(Dispatchers.IO) {
                    Pair(
                        ModelRepository.isInstalled(appContext, model),
                        ModelRepository.partialBytes(appContext, model),
                    )
                }
                value = ModelDownloadState.from(
                    isInstalled = isInstalled,
                    state = info?.state,
                    percentComplete = info?.let { ModelDownloadWorker.percentOf(it.progress) },
                    errorMessage = info?.outputData?.getString("error"),
                    partialBytes = partialBytes,
                    importState = importInfo?.state,
                    importPercentComplete = importInfo?.let { ModelTransferWorker.percentOf(it.progress) },
                    importErrorMessage = importInfo?.outputData?.getString("error"),
                    importOtherModelId = importInfo?.outputData?.getString("otherModelId"),
                    downloadFinishedAtMillis = info?.outputData?.finishedAt(),
                    importFinishedAtMillis = importInfo?.outputData?.finishedAt(),
                )
            }
    }
}

// Reads the finishedAt timestamp, or null when only the sentinel is stored.
private fun Data.finishedAt(): Long? =
    getLong("finishedAt", NO_TIME).takeIf { it != NO_TIME }
