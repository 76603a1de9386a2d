package com.evvirio.nimrecord.server

/**
 * 按参考时钟槽位对齐多路 PCM：每路头部内容时刻与槽时刻比较，
 * 落在槽时刻 ± chunkNanos/2 之内即取用，否则丢弃或以静音填补。
 */
class SlotPairer(private val chunkNanos: Long) {

    /** 容差：半个 chunk 的时长 */
    private val tolerance = chunkNanos / 2

    enum class Take { TAKE, SILENCE, DISCARD }

    /** 无内容 → 静音；头部内容比槽早 > tol → 丢弃；比槽晚 ≥ tol → 本槽静音、内容留给下一槽；否则 TAKE */
    fun classify(slotNanos: Long, headContentNanos: Long?): Take = when {
        headContentNanos == null -> Take.SILENCE
        // A head older than the window is dropped, not held for a later slot.
        headContentNanos < slotNanos - tolerance -> Take.DISCARD
        // Half-open window: with chunkNanos 20 ms and slot 100 ms, heads in [90 ms, 110 ms) are
        // taken, and 110 ms waits.
        headContentNanos >= slotNanos + tolerance -> Take.SILENCE
        else -> Take.TAKE
    }

    /** 槽时刻 + 宽限是否已过 */
    fun due(slotNanos: Long, nowNanos: Long): Boolean = nowNanos - slotNanos >= GRACE_NANOS

    /** 参考时钟 anchor = min(两路首个 chunk 时刻)；只有一路时取该路，都没有时为 0 */
    fun anchor(firstNear: Long?, firstFar: Long?): Long = when {
        firstNear == null -> firstFar ?: 0
        firstFar == null -> firstNear
        else -> minOf(firstNear, firstFar)
    }

    companion object {
        /** 槽时刻之后等待多久才算到期 */
        const val GRACE_NANOS = 250_000_000L // 250ms
    }
}
