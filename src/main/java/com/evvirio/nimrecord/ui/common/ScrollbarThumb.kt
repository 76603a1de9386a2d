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
 * Thumb geometry for a scroll indicator: length proportional to viewport : content,
 * position tracking scroll : maxScroll.
 */
object ScrollbarThumb {
  /**
   * [start]/[length] in the same unit as the viewport extent passed to [of];
   * null from [of] = no scrollable overflow, so no thumb is drawn. Overscroll
   * (scroll outside maxScroll) saturates instead of running the thumb off
   * the track.
   */
  data class Thumb(val start: Float, val length: Float)

  fun of(scroll: Int, maxScroll: Int, viewport: Float, minLength: Float): Thumb? {
    /**
     * No overflow, a zero or negative viewport, or a maxScroll of Int.MAX_VALUE all give null, so
     * no thumb is drawn.
     */
    if (maxScroll <= 0 || maxScroll == Int.MAX_VALUE || viewport <= 0f) return null
    val content = viewport + maxScroll
    val length = (viewport * viewport / content)
      .coerceAtLeast(minLength).coerceAtMost(viewport)
    val fraction = (scroll.toFloat() / maxScroll).coerceIn(0f, 1f)
    /**
     * With scroll 600, fraction is 0.5 and start is (400-100)*0.5 = 150. The thumb ends exactly at
     * the track end when fraction is 1.
     */
    return Thumb(start = (viewport - length) * fraction, length = length)
  }
}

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
  // Content is drawn first so the thumb paints over it.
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
