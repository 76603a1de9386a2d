/*
 * Shows a Compose alert dialog that first reports progress and then the outcome of switching to a
 * privileged mode. The caller passes a null result while the switch runs and the finished result
 * afterwards. Whether the result is null decides whether the dialog can be dismissed, which icon
 * it shows and whether it has a button. Once a result is present, its isReady() value and
 * target.needsShizuku choose the title, body, icon and tint.
 */
package com.evvirio.nimrecord.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.WarningAmber
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.evvirio.nimrecord.R
import com.evvirio.nimrecord.data.PrivilegedMode
import com.evvirio.nimrecord.server.ModeSwitchResult
import com.evvirio.nimrecord.ui.theme.LocalCvBrand

/**
 * 模式切换的状态对话框。
 *
 * 进度态（[result] 为 null）：显示切换中的标题与说明，不可关闭。
 * 结果态（就绪）：标题显示已切换的模式并附成功图标，按钮关闭。
 * 结果态（未就绪）：显示问题标题与原因并附警告图标，按钮关闭。
 */
@Composable
fun ModeSwitchDialog(
    target: PrivilegedMode,
    result: ModeSwitchResult?,
    onDismiss: () -> Unit,
) {
    // Every branch below depends on this flag, so a null result must mean the switch is still
    // running.
    val working = result == null
    // While working, back presses and taps outside the dialog are ignored, so it cannot be closed
    // in the middle of a switch.
    AlertDialog(
        onDismissRequest = { if (!working) onDismiss() },
        confirmButton = {
            if (!working) {
                TextButton(onClick = onDismiss) { Text(stringResource(R.string.mode_switch_done)) }
            }
        },
        icon = if (working) { { CircularProgressIndicator(strokeWidth = 2.dp) } } else null,
        title = {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Text(
                    stringResource(
                        when {
                            // The two working cases come first, so result!! on the next lines runs
                            // only when result is non-null. For example, a null result with
                            // needsShizuku true shows the "switching to Shizuku" title.
                            working && target.needsShizuku -> R.string.mode_switch_to_shizuku
                            working -> R.string.mode_switch_to_standalone
                            result!!.isReady() && target.needsShizuku -> R.string.mode_switch_done_shizuku
                            result.isReady() -> R.string.mode_switch_done_standalone
                            else -> R.string.mode_switch_problem_title
                        },
                    ),
                    modifier = Modifier.weight(1f, fill = false),
                )
                // The status icon appears only in the result state: a success-tinted check when
                // ready, otherwise a warning-tinted triangle.
                if (!working) {
                    Spacer(Modifier.width(6.dp))
                    Icon(
                        imageVector = if (result!!.isReady()) Icons.Filled.CheckCircle else Icons.Filled.WarningAmber,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = if (result.isReady()) LocalCvBrand.current.success else LocalCvBrand.current.warning,
                    )
                }
            }
        },
        text = {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // This follows the same order as the title, and a failed switch shows the reason
                // string the result carries in messageRes.
                val body = when {
                    result == null -> stringResource(R.string.mode_switch_working)
                    result.isReady() && target.needsShizuku -> stringResource(R.string.mode_switch_ready_shizuku)
                    result.isReady() -> stringResource(R.string.mode_switch_ready_standalone)
                    else -> stringResource(result.messageRes)
                }
                Text(body, style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.width(4.dp))
            }
        },
    )
}
