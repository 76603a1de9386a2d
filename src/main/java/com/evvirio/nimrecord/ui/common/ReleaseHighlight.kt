package com.evvirio.nimrecord.ui.common

import androidx.annotation.StringRes

/** 一条版本亮点：版本号 + 标题资源 id + 可选的 [items]。 */
data class ReleaseHighlight(
    val version: String,
    @param:StringRes val title: Int,
    val items: Int? = null,
    // 该亮点在 App 内的落点说明资源 id，null 表示不额外说明。
    @param:StringRes val whereToFind: Int? = null,
)
