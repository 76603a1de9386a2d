@file:JvmName("ScrollbarThumbKt")

package com.evvirio.nimrecord.ui.common

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Thin scroll indicators drawn over the content; nothing is drawn while the
 * state has no scrollable overflow.
 */

/** Right-edge thumb for this column as a vertical [ScrollState]. */
fun Modifier.verticalScrollbar(
  state: ScrollState,
  color: Color,
  thickness: Dp = 4.dp,
  minLength: Dp = 32.dp,
): Modifier = drawWithContent {
  drawContent()
  val thumb = ScrollbarThumb.of(state.value, state.maxValue, size.height, minLength.toPx())
    ?: return@drawWithContent
  val w = thickness.toPx()
  drawRoundRect(
    color = color,
    topLeft = Offset(size.width - w, thumb.start),
    size = Size(w, thumb.length),
    cornerRadius = CornerRadius(w / 2f),
  )
}

/** Bottom-edge thumb for this row as a horizontal [ScrollState]. */
fun Modifier.horizontalScrollbar(
  state: ScrollState,
  color: Color,
  thickness: Dp = 4.dp,
  minLength: Dp = 32.dp,
): Modifier = drawWithContent {
  drawContent()
  val thumb = ScrollbarThumb.of(state.value, state.maxValue, size.width, minLength.toPx())
    ?: return@drawWithContent
  val h = thickness.toPx()
  drawRoundRect(
    color = color,
    topLeft = Offset(thumb.start, size.height - h),
    size = Size(thumb.length, h),
    cornerRadius = CornerRadius(h / 2f),
  )
}
