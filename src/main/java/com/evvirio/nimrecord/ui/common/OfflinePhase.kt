package com.evvirio.nimrecord.ui.common

/**
 * The dialog's phase for one in-place enable/disable attempt: a
 * pre-flight [WARNING] → a brief [WORKING] spinner →
 * [SUCCESS]/[FAILED].
 */
internal enum class OfflinePhase { WARNING, WORKING, SUCCESS, FAILED }
