package com.evvirio.nimrecord.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.work.WorkManager

import com.evvirio.nimrecord.transcription.model.DownloadableModel
import com.evvirio.nimrecord.transcription.model.ModelTransferWorker

/**
 * 订阅某模型的备份任务，并将最新的 WorkInfo 折叠为 [ModelBackupState]。
 */
@Composable
fun rememberModelBackupState(model: DownloadableModel): State<ModelBackupState> {
    val context = LocalContext.current
    val workManager = remember(context) { WorkManager.getInstance(context) }
    val workName = remember(model.id) { ModelTransferWorker.backupWorkName(model) }
    return produceState<ModelBackupState>(ModelBackupState.Idle, workManager, workName) {
        workManager.getWorkInfosForUniqueWorkFlow(workName).collect { infos ->
            val info = infos.lastOrNull()
            value = ModelBackupState.from(
                workState = info?.state,
                percent = info?.let { ModelTransferWorker.percentOf(it.progress) },
                error = info?.outputData?.getString("error"),
            )
        }
    }
}
