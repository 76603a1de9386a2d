package com.evvirio.nimrecord.ui.common

import androidx.work.WorkInfo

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
                WorkInfo.State.RUNNING, WorkInfo.State.ENQUEUED, WorkInfo.State.BLOCKED ->
                    Running(percent)
                WorkInfo.State.SUCCEEDED -> Done
                WorkInfo.State.FAILED -> Failed(error)
                // CANCELLED 与“无任务”一样回到 Idle
                WorkInfo.State.CANCELLED, null -> Idle
            }
    }
}
