package com.evvirio.nimrecord.ui.common

/**
 * 下拉选项的数据模型：
 * - [key] 选项的键；
 * - [label] 展示在 UI 上的名称；
 * - [description] 是可选的简短说明；
 * - [enabled] 默认可选。
 */
data class OptionItem(
    val key: String,
    val label: String,
    val description: String? = null,
    val enabled: Boolean = true,
)
