package com.evvirio.nimrecord.ui.screens

import com.evvirio.nimrecord.utils.AppLogger
import kotlinx.coroutines.CoroutineScope

/**
 * Caps the lines read per call; older lines beyond this are dropped.
 */
private const val MAX_LOG_LINES = 500

/**
 * Returns the tail of the in-app log (the last [MAX_LOG_LINES] lines).
 */
internal class SettingsAboutDebugSectionDebugLogViewerClosure1x1x1 : suspend (CoroutineScope) -> String {
    override suspend fun invoke(scope: CoroutineScope): String = AppLogger.readTail(MAX_LOG_LINES)
}
