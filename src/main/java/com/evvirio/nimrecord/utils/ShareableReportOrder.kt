package com.evvirio.nimrecord.utils

/**
 * Orders report lines by their first 23 characters (the timestamp prefix) rather than by the
 * whole line, so that lines from different tags stay interleaved by time.
 */
internal class ShareableReportOrder : Comparator<String> {
  /**
   * Equal prefixes compare as ties, so a stable sort keeps their order.
   */
  override fun compare(a: String, b: String) =
    compareValues(a.take(23), b.take(23))
}
