package com.evvirio.nimrecord.ui.common

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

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
    if (maxScroll <= 0 || maxScroll == Int.MAX_VALUE || viewport <= 0f) return null
    val content = viewport + maxScroll
    val length = (viewport * viewport / content)
      .coerceAtLeast(minLength).coerceAtMost(viewport)
    val fraction = (scroll.toFloat() / maxScroll).coerceIn(0f, 1f)
    return Thumb(start = (viewport - length) * fraction, length = length)
  }
}
