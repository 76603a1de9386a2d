package com.evvirio.nimrecord.ui.common

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

/**
 * The recording's [peaks] (0..1) as bars, played part in the primary colour up to [progress] (0..1);
 * a tap seeks to that fraction through [onSeek].
 */
@Composable
fun WaveformView(peaks: FloatArray, progress: Float, onSeek: (Float) -> Unit, modifier: Modifier = Modifier) {
    val played = MaterialTheme.colorScheme.primary
    val rest = MaterialTheme.colorScheme.outlineVariant
    Canvas(
        modifier.fillMaxWidth().height(56.dp).pointerInput(peaks) {
            detectTapGestures { onSeek((it.x / size.width).coerceIn(0f, 1f)) }
        },
    ) {
        if (peaks.isEmpty()) {
            drawLine(rest, Offset(0f, size.height / 2), Offset(size.width, size.height / 2), strokeWidth = 2f)
            return@Canvas
        }
        val step = size.width / peaks.size
        peaks.forEachIndexed { i, peak ->
            val x = i * step + step / 2
            val half = (peak.coerceIn(0.04f, 1f) * size.height) / 2
            val color = if ((i + 0.5f) / peaks.size <= progress) played else rest
            drawLine(color, Offset(x, size.height / 2 - half), Offset(x, size.height / 2 + half), strokeWidth = (step * 0.6f).coerceAtLeast(1f))
        }
    }
}
