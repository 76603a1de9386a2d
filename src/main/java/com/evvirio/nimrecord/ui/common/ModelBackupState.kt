/*
 * Exposes the progress of one model's backup, run as unique WorkManager work, as Compose state.
 * rememberModelBackupState watches the work under the name derived from the model, takes the
 * newest WorkInfo, and reads its progress percent and output error. ModelBackupState.from folds
 * these into Idle, Running, Done or Failed, and the state reads Idle until the first update.
 */
package com.evvirio.nimrecord.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.evvirio.nimrecord.transcription.model.DownloadableModel
import com.evvirio.nimrecord.transcription.model.ModelTransferWorker

/**
 * 模型备份任务的单任务状态。
 */
sealed interface ModelBackupState {
    data object Idle : ModelBackupState
    /** percent 为 null 时进度未知 */
    data class Running(val percent: Int?) : ModelBackupState
    data object Done : ModelBackupState
    /** reason 为 worker 输出数据中的 error 字段 */
    data class Failed(val reason: String?) : ModelBackupState

    companion object {
        /** 由 WorkInfo 的状态、进度与错误折叠出界面状态 */
        fun from(workState: WorkInfo.State?, percent: Int?, error: String?): ModelBackupState =
            when (workState) {
                // Queued and blocked work also counts as Running, so the backup shows as in
                // progress before the worker starts, usually with a null percent.
                WorkInfo.State.RUNNING, WorkInfo.State.ENQUEUED, WorkInfo.State.BLOCKED ->
                    Running(percent)
                WorkInfo.State.SUCCEEDED -> Done
                WorkInfo.State.FAILED -> Failed(error)
                // CANCELLED 与“无任务”一样回到 Idle
                WorkInfo.State.CANCELLED, null -> Idle
            }
    }
}

/**
 * 订阅某模型的备份任务，并将最新的 WorkInfo 折叠为 [ModelBackupState]。
 */
@Composable
fun rememberModelBackupState(model: DownloadableModel): State<ModelBackupState> {
    val context = LocalContext.current
    val workManager = remember(context) { WorkManager.getInstance(context) }
    val workName = remember(model.id) { ModelTransferWorker.backupWorkName(model) }
    // Collection restarts when workManager or workName changes and stops when the composable
    // leaves composition.
    return produceState<ModelBackupState>(ModelBackupState.Idle, workManager, workName) {
        workManager.getWorkInfosForUniqueWorkFlow(workName).collect { infos ->
            val info = infos.lastOrNull()
            value = ModelBackupState.from(
                workState = info?.state,
                percent = info?.let { ModelTransferWorker.percentOf(it.progress) },
                error = info?.outputData?.getString(ModelTransferWorker.KEY_ERROR),
            )
        }
    }
}
