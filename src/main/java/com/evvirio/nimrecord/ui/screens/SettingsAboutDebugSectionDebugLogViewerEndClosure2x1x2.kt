package com.evvirio.nimrecord.ui.screens

/** Matches any value other than [Int.MAX_VALUE]. */
internal class SettingsAboutDebugSectionDebugLogViewerEndClosure2x1x2 : suspend (Int) -> Boolean {
    /**
     * Only Int.MAX_VALUE gives false; zero and negatives give true.
     */
    override suspend fun invoke(maxValue: Int): Boolean = maxValue != Int.MAX_VALUE
}
