package com.evvirio.nimrecord.ui.common

import com.evvirio.nimrecord.data.recordings.ImportedRecording
import com.evvirio.nimrecord.data.recordings.RecordingsRepository.RecordingItem

/**
 * 把一个录音换成要显示的名字：优先用联系人名，其次号码，否则退回显示名本身。
 */
object RecordingLabel {

    /** 用已经查到的一条录音项取名；[item] 为 null 时返回 null，调用方再退回 [forName]。 */
    fun of(item: RecordingItem?): String? {
        if (item == null) return null
        // Contact name wins over number, and number over displayName, which is the last fallback.
        val raw = item.contactName ?: item.number ?: item.displayName
        // 联系人名 / 号码可能是 RTL 文本，单独隔离（同 forName）。
        return BidiText.isolate(raw)
    }

    /** 在 [recordings] 里按 [displayName] 找录音项取名，找不到时退回 [forName]。 */
    fun forDisplayName(recordings: List<RecordingItem>, displayName: String): String =
        of(recordings.firstOrNull { it.displayName == displayName }) ?: forName(displayName)

    /**
     * 没有现成 [RecordingItem] 可用时的兜底：
     * 优先用 [ImportedRecording] 给出的名称，没有则原样使用 [displayName]。
     */
    fun forName(displayName: String): String {
        val raw = ImportedRecording.labelOf(displayName) ?: displayName
        // The chosen name is isolated too, so RTL text cannot reorder what surrounds it.
        return BidiText.isolate(raw)
    }
}
